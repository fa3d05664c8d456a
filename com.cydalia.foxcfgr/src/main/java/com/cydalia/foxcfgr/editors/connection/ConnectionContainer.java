/*
 * Mutable pair of one ConnectionField and one ValueField. The constructor goes through the
 * setters, and either part can be replaced later or passed as null.
 */
package com.cydalia.foxcfgr.editors.connection;

public class ConnectionContainer {

  private ConnectionField conField;

  private ValueField valField;

  public ConnectionContainer(ConnectionField conField, ValueField valField) {
    setConField(conField);
    setValField(valField);
  }

  public ConnectionField getConField() {
    return conField;
  }

  public void setConField(ConnectionField conField) {
    this.conField = conField;
  }

  public ValueField getValField() {
    return valField;
  }

  public void setValField(ValueField valField) {
    this.valField = valField;
  }

}
