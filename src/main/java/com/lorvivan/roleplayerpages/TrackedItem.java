/*
 * Serializable holder for a tracked item's id, level, flag, name, count, note and extra value.
 * Built from an id alone, it keeps level -1, flagged false and every other field null.
 */
package com.lorvivan.roleplayerpages;

import java.io.Serializable;

class TrackedItem implements Serializable
{

  private int level = -1;

  private boolean flagged = false;

  private String name = null;

  private Integer count = null;

  private String note = null;

  private String id;

  private String extra = null;

  public int getLevel()
  {
    return level;
  }

  public String getName()
  {
    return name;
  }

  public String getId()
  {
    return id;
  }

  public String getNote()
  {
    return note;
  }

  public boolean isFlagged()
  {
    return flagged;
  }


  public TrackedItem(String id)
  {
    this.id = id;

  }


  public TrackedItem(String id, int level, boolean flagged, String name, Integer count, String event, String extra)
  {
    this.id = id;
    this.level = level;
    this.flagged = flagged;
    this.name = name;
    this.count = count;
    // The event argument is stored as the note that getNote returns.
    note = event;
    this.extra = extra;
  }

  
  
}
