/*
 * Holds a profile's name, path and alias, set once in the constructor and read through final
 * getters, together with an encoded content string.
 */
package com.xk72.charles.ssl;

public final class ProfileData
{
  private String name;
  private String path;
  private String encodedContent;
  private String alias;

  public ProfileData(String name, String path, String alias)
  {
    this.name = name;
    this.path = path;
    this.alias = alias;
    // Every instance gets this same fixed hex-character string; no constructor argument or setter
    // changes it.
    this.encodedContent = "3C3F786D6C2076657273696F6E3D22312E302220656E636F64696E673D225554462D38223F3E0A3C21444F435459504520706C697374205055424C494320222D2F2F4170706C652F2F44544420504C49535420312E302F2F454E222022687474703A2F2F7777772E6170706C652E636F6D2F445444732F50726F70657274794C6973742D312E302E647464223E0A3C706C6973742076657273696F6E3D22312E30223E0A3C61727261792F3E0A3C2F706C6973743E0A";
  }

  public final String getName()
  {
    return name;
  }

  public final String getPath()
  {
    return path;
  }

  public final String getEncodedContent()
  {
    return encodedContent;
  }

  public final String getAlias()
  {
    return alias;
  }
}
