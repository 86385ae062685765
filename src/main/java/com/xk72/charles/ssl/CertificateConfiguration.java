/*
 * Holds one configured certificate entry: a display name, the time it was added and two alias
 * strings, stored through XStream under the element name certificate and also Serializable.
 * Equality and hashing use all four fields, so two entries match only when each field is equal or
 * null on both sides.
 */
package com.xk72.charles.ssl;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.util.ObjectStoreMarker;
import com.xk72.util.ConfigClassMarker;

import java.io.Serializable;
import java.util.Date;

@XStreamAlias("certificate")
@ObjectStoreMarker
@ConfigClassMarker
public class CertificateConfiguration implements Serializable
{
  private String name;
  private Date added;
  private String fileAlias;
  private String storeAlias;

  /**
   * Leaves every field null, including the added date.
   */
  public CertificateConfiguration()
  {
  }

  /**
   * Stamps added with the current time and leaves storeAlias null until setStoreAlias is called.
   */
  public CertificateConfiguration(String name, String fileAlias)
  {
    this.name = name;
    added = new Date();
    this.fileAlias = fileAlias;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public Date getAdded()
  {
    return added;
  }

  public void setAdded(Date added)
  {
    this.added = added;
  }

  public String getFileAlias()
  {
    return fileAlias;
  }

  public void setFileAlias(String fileAlias)
  {
    this.fileAlias = fileAlias;
  }

  public String getStoreAlias()
  {
    return storeAlias;
  }

  public void setStoreAlias(String certificateAlias)
  {
    this.storeAlias = certificateAlias;
  }

  @Override
  public int hashCode()
  {
    // Starting from 1, each field folds in as result = 31 * result + hash, with null counting as
    // 0; with all four fields null the result is 31^4 = 923521.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((added == null) ? 0 : added.hashCode());
    result = prime * result + ((fileAlias == null) ? 0 : fileAlias.hashCode());
    result = prime * result + ((storeAlias == null) ? 0 : storeAlias.hashCode());
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    // Each field is compared null-safely in the same order as hashCode, so objects that are equal
    // also get equal hashes.
    CertificateConfiguration other = (CertificateConfiguration) obj;
    if (added == null)
    {
      if (other.added != null)
      {
        return false;
      }
    }
    else if (!added.equals(other.added))
    {
      return false;
    }
    if (fileAlias == null)
    {
      if (other.fileAlias != null)
      {
        return false;
      }
    }
    else if (!fileAlias.equals(other.fileAlias))
    {
      return false;
    }
    if (storeAlias == null)
    {
      if (other.storeAlias != null)
      {
        return false;
      }
    }
    else if (!storeAlias.equals(other.storeAlias))
    {
      return false;
    }
    if (name == null)
    {
      if (other.name != null)
      {
        return false;
      }
    }
    else if (!name.equals(other.name))
    {
      return false;
    }
    return true;
  }
}
