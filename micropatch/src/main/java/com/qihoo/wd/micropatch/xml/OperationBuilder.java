/*
 * Maps an exact, case-sensitive name ("ADD", "REMOVE" or "REPLACE") to its shared singleton
 * Operation. Any other name, including null, returns null.
 */
package com.qihoo.wd.micropatch.xml;

public class OperationBuilder {

	public static Operation build(String option) {
		if("ADD".equals(option)) {
			return AddOperation.getAddOperation();
		} else if("REMOVE".equals(option)) {
			return RemoveOperation.getRemoveOperation();
		} else if("REPLACE".equals(option)) {
			return ReplaceOperation.getReplaceOperation();
		} else {
			return null;
		}
	}
}
