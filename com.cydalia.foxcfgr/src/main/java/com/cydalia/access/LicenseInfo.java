/*
 * Holds the license data for one core: validity, times, issuer and updater, an overall object
 * limit, restricted nodes, licensed bundles and warnings. Apart from plain accessors, it builds
 * two display texts: one summarising the restrictions as name:count pairs, and one joining the
 * warning texts with newlines. Both return null when their list was never set.
 */
package com.cydalia.access;

import java.util.List;

public class LicenseInfo
{
   private String coreSerial;

   private boolean valid;

   /**
    * 0 is the value held until a license end time is set.
    */
   private long endTime = 0;

   private String licensee;

   private long issueTime;

   private String issuedBy;

   private long updateTime;

   private String updatedBy;

   private List<FoxValidNode> restrictions;

   private List<FoxValidBundle> licBundles;

   /**
    * Stays null until setLicenseWarnings is called, which makes getLicenseWarningsText return null
    * instead of an empty string.
    */
   private List<Status> licWarnings = null;

   private int maxObjects = 0;

   private String branding;

   public String getCoreSerial()
   {
      return coreSerial;
   }

   public void setCoreSerial(String coreSerial)
   {
      this.coreSerial = coreSerial;
   }

   public boolean isValid()
   {
      return valid;
   }

   public void setValid(boolean valid)
   {
      this.valid = valid;
   }

   public long getEndTime()
   {
      return endTime;
   }

   public void setEndTime(long endTime)
   {
      this.endTime = endTime;
   }

   public String getLicensee()
   {
      return licensee;
   }

   public void setLicensee(String licensee)
   {
      this.licensee = licensee;
   }

   public long getIssueTime()
   {
      return issueTime;
   }

   public void setIssueTime(long issueTime)
   {
      this.issueTime = issueTime;
   }

   public String getIssuedBy()
   {
      return issuedBy;
   }

   public void setIssuedBy(String issuedBy)
   {
      this.issuedBy = issuedBy;
   }

   public int getMaxObjects()
   {
      return maxObjects;
   }

   public void setMaxObjects(int maxObjects)
   {
      this.maxObjects = maxObjects;
   }

   public List<FoxValidBundle> getLicBundles()
   {
      return this.licBundles;
   }

   public void setLicBundles(List<FoxValidBundle> licBundles)
   {
      this.licBundles = licBundles;
   }

   public List<FoxValidNode> getRestrictions()
   {
      return restrictions;
   }

   /**
    * Joins one "label:maxObjects" entry per restriction with commas. For a node named "Lights"
    * with 5, an unnamed node with ids [a, b] and 3, and an unnamed node without ids and 0, the
    * text is "Lights:5,a,b:3,<empty>:0". Because the ids are also joined with commas, the text is
    * meant for display and cannot be split back into entries. An empty list gives "", and an unset
    * list gives null.
    */
   public String getRestrictionsAsText()
   {
      if (restrictions != null)
      {
         StringBuffer sb = new StringBuffer();
         boolean first = true;
         for (FoxValidNode vn : restrictions)
         {
            if (first)
            {
               first = false;
            }
            else
            {
               sb.append(",");
            }
            String name = "";
            // A non-empty name is preferred. Only a null or empty name falls back to the node ids.
            if (null != vn.getName() && !vn.getName().isEmpty())
            {
               name = vn.getName();
            }
            else
            {
               List<String> ndIds = vn.getNodeDescIds();
               if (null != ndIds)
               {
                  StringBuffer sbId = new StringBuffer();
                  boolean firstId = true;
                  for (String nId : ndIds)
                  {
                     if (firstId)
                     {
                        firstId = false;
                     }
                     else
                     {
                        sbId.append(",");
                     }
                     sbId.append(nId);
                  }
                  name = sbId.toString();
               }
               else
               {
                  name = "<empty>";
               }
            }
            // The count is appended even when it is 0, so every restriction shows a limit.
            sb.append(name).append(":");
            sb.append(vn.getMaxObjects());
         }
         return sb.toString();
      }
      return null;
   }

   public void setRestrictions(List<FoxValidNode> restrictions)
   {
      this.restrictions = restrictions;
   }

   public void setLicenseWarnings(List<Status> licWarnings)
   {
      this.licWarnings = licWarnings;
   }

   /**
    * Warning texts are joined with "\n" and have no trailing newline. An empty list gives "", and
    * an unset list gives null.
    */
   public String getLicenseWarningsText()
   {
      if (null == licWarnings)
      {
         return null;
      }
      StringBuffer sb = new StringBuffer();
      boolean first = true;
      for (Status s : this.licWarnings)
      {
         if (first)
         {
            first = false;
         }
         else
         {
            sb.append("\n");
         }
         sb.append(s.getStatusText());
      }
      return sb.toString();
   }

   public long getUpdateTime()
   {
      return updateTime;
   }

   public void setUpdateTime(long updateTime)
   {
      this.updateTime = updateTime;
   }

   public String getUpdatedBy()
   {
      return updatedBy;
   }

   public void setUpdatedBy(String updatedBy)
   {
      this.updatedBy = updatedBy;
   }
}
