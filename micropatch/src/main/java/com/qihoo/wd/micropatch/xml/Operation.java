package com.qihoo.wd.micropatch.xml;

import org.dom4j.Document;
import org.dom4j.Element;

public interface Operation {

	/**
	 * path selects the target node in runtime_document. update_element supplies the new content.
	 */
	public void doOperate(Element update_element, Document runtime_document, String path);
}
