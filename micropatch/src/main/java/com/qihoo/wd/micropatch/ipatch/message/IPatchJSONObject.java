/*
 * A JSONObject whose put overloads return this without storing when the value is empty. Empty
 * means null, an empty map, the empty string, an empty JSONObject, or a collection that is empty
 * or holds an empty JSONObject or empty string. Because such a call skips the store, any value
 * already under that key stays in place.
 */
package com.qihoo.wd.micropatch.ipatch.message;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IPatchJSONObject  extends  JSONObject{

	  @Override
	  public JSONObject put(final String key, final Map value) throws JSONException {
	    if (value == null) {
	      return this;
	    }else if(value.size() == 0){
	      return this;
	    }
	    return super.put(key, value);
	  }
	  @Override
	  public JSONObject put(final String key, final Object value) throws JSONException {
	      if(value == null){
	        return this;
	      }
	      // This is true only for a String equal to "". Other types never match here.
	      if(value.equals("")){
	        return this;
	      }

	      if(value instanceof JSONObject){

	        if(((JSONObject) value).length() ==0){
	          return  this;
	        }
	      }
	    return super.put(key,value);
	  }

	  /**
	   * Skips the whole collection when it is empty or when any element is an empty JSONObject or
	   * an empty string.
	   */
	  @Override
	  public JSONObject put(final String key, final Collection value) throws JSONException {
	    if (value == null) {
	      return this;
	    }
	    if(value.size() == 0){
	      return this;
	    }else {
	    	 final Iterator it = value.iterator();
	         while(it.hasNext()){
	        	 Object object = it.next();
	        	 // The scan returns at the first empty element, so one empty element drops the
	        	 // whole collection.
	        	 if(object instanceof JSONObject) {
	        		 if(((JSONObject) object).length() == 0) {
	        			 return this;
	        		 }
	        	 }else {

	        		 if("".equals(object)){
	        			 return this;
	        		 }
	        	 }

	         }
		}
	    return super.put(key, value);
	  }
}
