/*
 * Bindable model of one port: a numeric id, a name such as "1:1", and the list of function ids
 * assigned to it. Setters fire property changes with the old and new values, while addCmd and
 * removeCmd edit the list in place without firing an event.
 */
package com.cydalia.foxcfgr.editors.globalcache;

import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.Iterator;
import java.util.List;

public class GlobalCachePort extends AbstractModelObject
{
  private int id;
  private String port;
  private List<Integer> cmds;

  public GlobalCachePort( int id, String port, List<Integer> cmds )
  {
    super();
    this.id = id;
    this.port = port;
    this.cmds = cmds;
  }

  /**
   * Leaves cmds null; setCmds must run before addCmd, removeCmd or functionIdExistInPort.
   */
  public GlobalCachePort()
  {
  }

  public int getId()
  {
    return id;
  }

  public void setId( int id )
  {
    Integer oldId = this.id;
    this.id = id;
    firePropertyChange( "id", oldId, this.id );
  }

  public String getPort()
  {
    return port;
  }

  public void setPort( String port )
  {
    String oldPort = this.port;
    this.port = port;
    firePropertyChange( "port", oldPort, this.port );
  }

  public List<Integer> getCmds()
  {
    return cmds;
  }

  public void setCmds( List<Integer> cmds )
  {
    List oldCmds = this.cmds;
    this.cmds = cmds;
    firePropertyChange( "cmds", oldCmds, this.cmds );
  }

  /**
   * Because the argument is an Integer, List.remove matches by value, not by index: removing 3
   * from [5, 3] leaves [5].
   */
  public void removeCmd( Integer cmd )
  {
    this.cmds.remove( cmd );
  }

  public void addCmd( Integer cmd )
  {
    this.cmds.add( cmd );
  }

  /**
   * Walks cmds until it meets functionId: with [4, 7], 7 gives true and 5 gives false.
   */
  public boolean functionIdExistInPort( int functionId )
  {
    Iterator iterator = cmds.iterator();
    int id;
    do
    {
      if( !iterator.hasNext() )
      {
        return false;
      }
      id = ((Integer) iterator.next()).intValue();
    }
    while( id != functionId );
    return true;
  }

}
