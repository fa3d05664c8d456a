/*
 * Holds the bindable state of the global cache editor: the device list (each device with its
 * functions), the port list, and the device currently selected. refreshDevices parses a JSON text
 * into fresh lists and installs them through the setters, so listeners get one change event per
 * list. The add, remove and select methods then edit that state in place and fire their own
 * events. The id helpers scan the current lists for the smallest unused non-negative id. Both
 * lists are null until they are set, so a setter or refreshDevices must run before the add,
 * remove, lookup and createAutomaticId calls.
 */
package com.cydalia.foxcfgr.editors.globalcache;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class GlobalCacheDevices extends AbstractModelObject
{
  private List<GlobalCacheDevice> globalCacheDevices;
  private List<GlobalCachePort> globalCachePorts;
  /**
   * Device whose functions the editor is showing; it changes only through changeCurrentSelected,
   * so listeners receive both the old and the new value.
   */
  private GlobalCacheDevice currentSelected;

  public GlobalCacheDevices()
  {
  }

  public void setGlobalCacheDevices( List<GlobalCacheDevice> globalCacheDevices )
  {
    this.globalCacheDevices = globalCacheDevices;
    // The old value given is null and the new one is the list itself, so listeners are handed the
    // whole list rather than the difference.
    firePropertyChange( "globalCacheDevices", null, this.globalCacheDevices );
  }

  public List<GlobalCacheDevice> getGlobalCacheDevices()
  {
    return this.globalCacheDevices;
  }

  public void addGlobalCacheDevice( GlobalCacheDevice gcd )
  {
    this.globalCacheDevices.add( gcd );
    firePropertyChange( "globalCacheDevices", null, this.globalCacheDevices );
  }

  public void removeGlobalCacheDevice( GlobalCacheDevice gcd )
  {
    this.globalCacheDevices.remove( gcd );
    firePropertyChange( "globalCacheDevices", null, this.globalCacheDevices );
  }

  public void setGlobalCachePorts( List<GlobalCachePort> globalCachePorts )
  {
    this.globalCachePorts = globalCachePorts;
    firePropertyChange( "globalCachePorts", null, this.globalCachePorts );
  }

  public List<GlobalCachePort> getGlobalCachePorts()
  {
    return this.globalCachePorts;
  }

  /**
   * Returns the first port, in list order, whose command list holds functionId, or null when no
   * port does; the port list must already be set.
   */
  public GlobalCachePort getPortByFunctionId( int functionId )
  {
    for( GlobalCachePort port : this.globalCachePorts )
    {
      if( port.functionIdExistInPort( functionId ) )
      {
        return port;
      }
    }
    return null;
  }

  public void addGlobalCachePort( GlobalCachePort globalCachePort )
  {
    this.globalCachePorts.add( globalCachePort );
    firePropertyChange( "globalCachePort", null, globalCachePort );

  }

  public void removeGlobalCachePort( GlobalCachePort globalCachePort )
  {
    this.globalCachePorts.remove( globalCachePort );
    firePropertyChange( "globalCachePort", null, globalCachePort );
  }

  /**
   * Removes the first device whose id matches; when nothing matches, nothing is removed but the
   * change event still fires.
   */
  public void removeGlobalCacheDeviceById( int id )
  {
    GlobalCacheDevice cachebyId = null;
    for( GlobalCacheDevice gcd : this.globalCacheDevices )
    {
      if( gcd.getId() == id )
      {
        cachebyId = gcd;
        break;
      }
    }
    this.globalCacheDevices.remove( cachebyId );
    firePropertyChange( "globalCacheDevices", null, this.globalCacheDevices );
  }

  /**
   * Rebuilds devices and ports from JSON shaped as an object with a "devices" array and a "ports"
   * array. Each device object has id, name and a "codes" array of functions with id, name, rem,
   * code and code2. Each port object has id, port and cmds. A null or empty text still ends by
   * installing fresh, possibly empty, lists, and so does an IOException partway through, so the
   * old content is replaced either way.
   */
  public void refreshDevices( String jsonText )
  {
    List<GlobalCacheDevice> globalCacheDevices = new LinkedList<GlobalCacheDevice>();
    List<GlobalCachePort> globalCachePorts = new LinkedList<GlobalCachePort>();
    if( !( jsonText == null || jsonText.equals( "" ) ) )
    {
      JsonFactory f = new JsonFactory();
      try
      {
        JsonParser jp = f.createParser( jsonText );
        // Steps onto the opening brace of the top-level object; the loop then visits each
        // top-level field name until the closing brace.
        jp.nextToken();
        while( jp.nextToken() != JsonToken.END_OBJECT )
        {
          if( jp.getCurrentName().equals( "devices" ) )
          {
            jp.nextToken(); // move to [

            while( jp.nextToken() != JsonToken.END_ARRAY )
            {
              GlobalCacheDevice globalCacheDevice = new GlobalCacheDevice();
              // Reads one device object field by field; each nextToken below moves from the field
              // name onto its value, so unlisted keys with scalar values are passed over.
              while( jp.nextToken() != JsonToken.END_OBJECT )
              {
                String currentNameDevice = jp.getCurrentName();
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

                if( currentNameDevice.equals( "id" ) )
                {
                  globalCacheDevice.setId( jp.getValueAsInt() );
                }
                else if( currentNameDevice.equals( "name" ) )
                {
                  globalCacheDevice.setName( jp.getValueAsString() );
                }
                else if( currentNameDevice.equals( "codes" ) )
                {
                  // The current token is the opening bracket of the codes array, so each pass of
                  // this loop reads one function object.
                  while( jp.nextToken() != JsonToken.END_ARRAY )
                  {
                    GlobalCacheDeviceFunction function = new GlobalCacheDeviceFunction();
                    while( jp.nextToken() != JsonToken.END_OBJECT )
                    {
                      String currentName = jp.getCurrentName();
                      jp.nextToken(); // move to value, or
                      // START_OBJECT/START_ARRAY
                      if( currentName.equals( "id" ) )
                      {
                        function.setId( jp.getValueAsInt() );
                      }
                      else if( currentName.equals( "name" ) )
                      {
                        function.setName( jp.getValueAsString() );
                      }
                      else if( currentName.equals( "rem" ) )
                      {
                        // The JSON key "rem" fills the function's generic code.
                        function.setGenericCode( jp.getValueAsInt() );
                      }
                      else if( currentName.equals( "code" ) )
                      {
                        function.setCode( jp.getValueAsString() );
                      }
                      else if( currentName.equals( "code2" ) )
                      {
                        function.setCode2( jp.getValueAsString() );
                      }

                    }
                    globalCacheDevice.addGlobalCacheDeviceFunction( function );
                  }
                }
              }
              globalCacheDevices.add( globalCacheDevice );
            }
          }
          else if( jp.getCurrentName().equals( "ports" ) )
          {
            jp.nextToken(); // move to [

            while( jp.nextToken() != JsonToken.END_ARRAY )
            {
              GlobalCachePort globalCachePort = new GlobalCachePort();
              while( jp.nextToken() != JsonToken.END_OBJECT )
              {
                String currentName = jp.getCurrentName();
                jp.nextToken(); // move to value, or
                // START_OBJECT/START_ARRAY
                if( currentName.equals( "id" ) )
                {
                  globalCachePort.setId( jp.getValueAsInt() );
                }
                else if( currentName.equals( "port" ) )
                {
                  globalCachePort.setPort( jp.getValueAsString() );
                }
                else if( currentName.equals( "cmds" ) )
                {
                  // cmds arrives as one comma-separated string; pieces that Integer.parseInt
                  // rejects are dropped, so "4,x,9" gives [4, 9], and "4, 9" gives [4] because
                  // parseInt does not trim the space.
                  String cmd = jp.getValueAsString();
                  String[] cmdStrings = cmd.split( "," );
                  List<Integer> cmds = new LinkedList<Integer>();
                  for( String cmdString : cmdStrings )
                  {
                    try
                    {
                      int cmdInteger = Integer.parseInt( cmdString );
                      cmds.add( cmdInteger );
                    }
                    catch( NumberFormatException nfe )
                    {
                    }
                  }
                  globalCachePort.setCmds( cmds );
                }
              }
              globalCachePorts.add( globalCachePort );
            }
          }

        }
      }
      catch( IOException e )
      {
        e.printStackTrace();
      }
    }
    // Installing the lists through the setters fires the change events that the bound viewers
    // react to.
    this.setGlobalCacheDevices( globalCacheDevices );
    this.setGlobalCachePorts( globalCachePorts );
  }

  public GlobalCacheDevice getCurrentSelected()
  {
    return currentSelected;
  }

  /**
   * Passes the previous selection as the old value, so listeners see the actual change.
   */
  public void changeCurrentSelected( GlobalCacheDevice currentSelected )
  {
    GlobalCacheDevice oldCurrentSelected = this.currentSelected;
    this.currentSelected = currentSelected;
    firePropertyChange( "currentSelected", oldCurrentSelected, this.currentSelected );
  }

  /**
   * Counts up from 0 until no device uses the id, which returns the lowest gap: device ids 0, 1
   * and 3 give 2. Each candidate rescans the whole list, and the device list must not be null.
   */
  public int createAutomaticId()
  {
    int id = -1;
    boolean idExist = false;
    do
    {
      id++;
      idExist = false;
      for( GlobalCacheDevice device : this.globalCacheDevices )
      {
        if( device.getId() == id )
        {
          idExist = true;
        }
      }

    }
    while( idExist );
    return id;
  }

  /**
   * Works like createAutomaticId but over the function ids of all devices together, so ids are
   * unique across devices rather than per device. Functions with ids 0 and 2 on one device and 1
   * on another give 3. Returns 0 before any device list is set.
   */
  public int getNextAvailableId()
  {
    if( this.globalCacheDevices == null )
    {
      return 0;
    }
    else
    {
      int id = -1;
      boolean idExist = false;
      do
      {
        id++;
        idExist = false;
        for( GlobalCacheDevice d : this.globalCacheDevices )
        {
          for( GlobalCacheDeviceFunction function : d.getGlobalCacheDeviceFunctions() )
          {
            if( function.getId() == id )
            {
              idExist = true;
              break;
            }
          }
          if( idExist )
          {
            break;
          }
        }
      }
      while( idExist );
      System.out.println( "NEXT ID:" + id );
      return id;
    }
  }

}
