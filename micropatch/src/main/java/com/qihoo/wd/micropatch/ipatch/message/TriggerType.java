/*
 * Lists the kinds of event that can trigger a report, each paired with the short string that
 * getType returns; IPatchMsgBuilder starts with TYPE_EXPR as its default.
 */
package com.qihoo.wd.micropatch.ipatch.message;

public enum TriggerType {
  TYPE_EXPR("expr"),
  TYPE_NATIVE_LOAD("native"),
  TYPE_COMMAND("command"),
  TYPE_READ_FILE("read_filePath"),
  TYPE_WRITE_FILE("write_filePath"),
  TYPE_DELETE_FILE("delete_filePath"),
  TYPE_OGNL_EXPR("ognl"),
  TYPE_METHOD_CALL("call"),
  TYPE_FASTJSON_EXPR("fastjson"),
  TYPE_JNDI_EXPR("jndi"),
  TYPE_DESERIALIZE_CLASS("deserialize"),
  TYPE_SQL_STMT("sql_stmt");

  private final String type;

  TriggerType(String type) {
    this.type = type;
  }

  public String getType() {
    return this.type;
  }
}
