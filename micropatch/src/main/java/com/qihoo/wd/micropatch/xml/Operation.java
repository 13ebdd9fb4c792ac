package com.qihoo.wd.micropatch.xml;

import org.dom4j.Document;
import org.dom4j.Element;

public interface Operation {

	/**
	 * path selects the target node in runtime_documents. update_elements supplies the new content.
	 */
	public void doOperate(Element update_elements, Document runtime_documents, String path);
}
