/*
 * Adds nothing to Content; only its type sets it apart.
 */
package com.cydalia.foxcfgr.editors.contentdir;

public class Container extends Content {

}
