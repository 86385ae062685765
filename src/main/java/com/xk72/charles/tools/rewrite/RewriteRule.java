/*
 * Holds the settings of one rewrite action: a numeric rule type, what to match (a header name and
 * a value, each optionally a regex), the replacement, where the action applies and how many
 * matches it replaces. Two parallel arrays pair each type code with a display name. Both name/type
 * lookups and the editor's list of choices depend on them. The request/response scope getters and
 * the case-sensitivity getter derive their results from the rule type, not only from stored
 * fields. init turns a stored replace mode of 0 into a concrete one. Each setter also has a
 * chained form that returns this, and XStream stores instances under the alias rewriteRule.
 */
package com.xk72.charles.tools.rewrite;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.util.ConfigClassMarker;
import com.xk72.util.ObjectStoreMarker;

/** A "rewrite rule" defines an action to take on a request or response: a HTTP header, the URL, the body or the
 *  response status. For example, a rule could change the value of the User-Agent header to 'Charles'.
 */
@XStreamAlias("rewriteRule")
@ObjectStoreMarker
@ConfigClassMarker()
public class RewriteRule implements Cloneable {
  // Rule types
  /** Add a header */
  public static final int TYPE_HEADER_ADD = 1;
  public static final String NAME_HEADER_ADD = "Add Header";

  /** Remove the matching header */
  public static final int TYPE_HEADER_REMOVE = 2;
  public static final String NAME_HEADER_REMOVE = "Remove Header";

  /** Replace the matching header name/value pair */
  public static final int TYPE_HEADER_MODIFY = 3;
  public static final String NAME_HEADER_MODIFY = "Modify Header";

  /** Replace the host */
  public static final int TYPE_URL_HOST = 4;
  public static final String NAME_URL_HOST = "Host";

  /** Replace the URL path */
  public static final int TYPE_URL_PATH = 5;
  public static final String NAME_URL_PATH = "Path";

  /** Replace the complete URL */
  public static final int TYPE_URL = 6;
  public static final String NAME_URL = "URL";

  /** Replace body text */
  public static final int TYPE_BODY = 7;
  public static final String NAME_BODY = "Body";

  /**
   * The query parameter and status types (codes 8 to 11) follow the same pattern: an int code plus
   * the display name returned by ruleTypeToName.
   */
  public static final int TYPE_URL_QUERY_ADD = 8;
  public static final String NAME_URL_QUERY_ADD = "Add Query Param";

  public static final int TYPE_URL_QUERY_MODIFY = 9;
  public static final String NAME_URL_QUERY_MODIFY = "Modify Query Param";

  public static final int TYPE_URL_QUERY_REMOVE = 10;
  public static final String NAME_URL_QUERY_REMOVE = "Remove Query Param";

  /**
   * isMatchRequest and isMatchResponse always report status rules as response-only, whatever the
   * stored flags hold.
   */
  public static final int TYPE_RESPONSE_STATUS = 11;
  public static final String NAME_RESPONSE_STATUS = "Response Status";

  // Replace modes
  public static final int REPLACE_LEGACY = 0;   // No replace mode was saved
  /**
   * REPLACE_FIRST and REPLACE_ALL are the only modes the editor saves; correctForLegacy maps 0
   * onto one of them.
   */
  public static final int REPLACE_FIRST = 1;
  public static final int REPLACE_ALL = 2;

  /**
   * Parallel to ruleTypeNames: index i of each array describes the same rule, so both arrays must
   * keep the same length (11) and order. The editor lists its choices in this order, not in
   * numeric order.
   */
  private static final int[] ruleTypes = {
      TYPE_HEADER_ADD,
      TYPE_HEADER_MODIFY,
      TYPE_HEADER_REMOVE,
      TYPE_URL_HOST,
      TYPE_URL_PATH,
      TYPE_URL,
      TYPE_URL_QUERY_ADD,
      TYPE_URL_QUERY_MODIFY,
      TYPE_URL_QUERY_REMOVE,
      TYPE_RESPONSE_STATUS,
      TYPE_BODY,
  };

  /**
   * getRuleTypeNames returns this array as it is, and ruleNameToType compares against these exact
   * String instances.
   */
  private static final String[] ruleTypeNames = {
      NAME_HEADER_ADD,
      NAME_HEADER_MODIFY,
      NAME_HEADER_REMOVE,
      NAME_URL_HOST,
      NAME_URL_PATH,
      NAME_URL,
      NAME_URL_QUERY_ADD,
      NAME_URL_QUERY_MODIFY,
      NAME_URL_QUERY_REMOVE,
      NAME_RESPONSE_STATUS,
      NAME_BODY,
  };

  /**
   * Switched on or off by setActive; nothing in this class reads it.
   */
  private boolean active;

  // Field names are used by XStream for serialization; don't rename them.
  private int ruleType;
  /**
   * Null or empty match and replacement strings are skipped when the description strings are
   * built.
   */
  private String matchHeader, matchValue;
  private boolean matchHeaderRegex, matchValueRegex;
  /**
   * Stored scope flags; isMatchRequest and isMatchResponse read them only for header and body
   * types.
   */
  private boolean matchRequest;
  private boolean matchResponse;
  private String newHeader, newValue;
  private boolean newHeaderRegex, newValueRegex;
  private boolean matchWholeValue;
  /**
   * Boxed so that null can mean the value was never set; isCaseSensitive then derives a default
   * and caches it.
   */
  private Boolean caseSensitive;
  /**
   * One of REPLACE_LEGACY, REPLACE_FIRST or REPLACE_ALL; it stays 0 until init or a setter changes
   * it.
   */
  private int replaceType;

  /**
   * Applies correctForLegacy; RewriteSet.init calls this on each of its rules.
   */
  public void init() {
    // legacy fixups
    correctForLegacy();
  }

  /**
   * Short label for the type: header and query types get verbs and status gets "Status". The
   * remaining types fall back to their display names, so TYPE_URL_PATH gives "Path", and a code
   * missing from ruleTypes gives "Unknown".
   */
  public String getRuleTypeDescription() {
    return switch (ruleType) {
      case RewriteRule.TYPE_HEADER_ADD -> "Append";
      case RewriteRule.TYPE_HEADER_MODIFY -> "Modify";
      case RewriteRule.TYPE_HEADER_REMOVE -> "Remove";
      case RewriteRule.TYPE_URL_QUERY_ADD -> "Append Query";
      case RewriteRule.TYPE_URL_QUERY_MODIFY -> "Modify Query";
      case RewriteRule.TYPE_URL_QUERY_REMOVE -> "Remove Query";
      case RewriteRule.TYPE_RESPONSE_STATUS -> "Status";
      default -> {
        var name = ruleTypeToName(ruleType);
        yield (name != null) ? name : "Unknown";
      }
    };
  }

  /**
   * Builds "match -> new" text. URL and body types use only the values, while other types put the
   * header name and a colon before each side. Remove rules leave out the replacement side.
   * Example: header "User-Agent", an empty match value and new value "Charles" give "User-Agent:
   * -> Charles".
   */
  public String getMatchAndNewDescription() {
    StringBuffer sb = new StringBuffer();
    if (ruleType == RewriteRule.TYPE_URL_HOST || ruleType == RewriteRule.TYPE_URL_PATH || ruleType == RewriteRule.TYPE_URL) {
      boolean haveText = false;
      if (matchValue != null && matchValue.length() > 0) {
        sb.append(matchValue);
        haveText = true;
      }
      // The arrow is added whenever a match side was written, even if the new value is empty,
      // giving e.g. "foo -> ".
      if (haveText) {
        sb.append(" -> ");
      }
      if (newValue != null && newValue.length() > 0) {
        sb.append(newValue);
      }
    } else if (ruleType == RewriteRule.TYPE_BODY) {
      boolean haveText = false;
      if (matchValue != null && matchValue.length() > 0) {
        sb.append(matchValue);
        haveText = true;
      }
      if (haveText) {
        sb.append(" -> ");
      }
      if (newValue != null && newValue.length() > 0) {
        sb.append(newValue);
      }
    } else {
      boolean haveText = false;
      if (matchHeader != null && matchHeader.length() > 0) {
        sb.append(matchHeader);
        sb.append(':');
        haveText = true;
      }
      if (matchValue != null && matchValue.length() > 0) {
        sb.append(matchValue);
        haveText = true;
      }
      // A remove rule has nothing to replace with, so only its match side is shown.
      if (ruleType != RewriteRule.TYPE_HEADER_REMOVE) {
        if (haveText) {
          sb.append(" -> ");
        }
        if (newHeader != null && newHeader.length() > 0) {
          sb.append(newHeader);
          sb.append(':');
        }
        if (newValue != null && newValue.length() > 0) {
          sb.append(newValue);
        }
      }
    }
    return sb.toString();
  }

  /**
   * Same layout as the header branch of getMatchAndNewDescription, but used for every type and
   * prefixed with the display name. An unknown code appends "null" as that name, because
   * ruleTypeToName returns null for it.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(ruleTypeToName(ruleType));
    sb.append(": ");
    boolean haveText = false;
    if (matchHeader != null && matchHeader.length() > 0) {
      sb.append(matchHeader);
      sb.append(':');
      haveText = true;
    }
    if (matchValue != null && matchValue.length() > 0) {
      sb.append(matchValue);
      haveText = true;
    }
    if (ruleType != RewriteRule.TYPE_HEADER_REMOVE) {
      if (haveText) {
        sb.append(" -> ");
      }
      if (newHeader != null && newHeader.length() > 0) {
        sb.append(newHeader);
        sb.append(':');
      }
      if (newValue != null && newValue.length() > 0) {
        sb.append(newValue);
      }
    }
    if (sb.length() == 0) {
      sb.append("<Empty Rule>");
    }
    return sb.toString();
  }

  /**
   * Returns the shared array itself, not a copy. The editor fills its combo box from it, which is
   * what lets ruleNameToType's identity check match the selected item.
   */
  public static String[] getRuleTypeNames() {
    return ruleTypeNames;
  }

  /**
   * Compares with ==, that is by reference. Only the String objects held in ruleTypeNames, or
   * equal string literals (which Java interns), are found; any other string, including null,
   * returns -1.
   */
  public static int ruleNameToType(String name) {
    for (int i = 0; i < ruleTypeNames.length; i++) {
      if (name == ruleTypeNames[i]) {
        return ruleTypes[i];
      }
    }
    return -1;
  }

  /**
   * Linear search of the parallel arrays; returns null for a code not listed, such as 0 on a rule
   * whose type was never set.
   */
  public static String ruleTypeToName(int type) {
    for (int i = 0; i < ruleTypes.length; i++) {
      if (type == ruleTypes[i]) {
        return ruleTypeNames[i];
      }
    }
    return null;
  }

  /**
   * A shallow copy is enough because every field is a primitive, a String or a Boolean, and all of
   * these are immutable. The null return needs super.clone to throw, which the Cloneable
   * declaration prevents.
   */
  public RewriteRule clone() {
    try {
      return (RewriteRule) super.clone();
    } catch (CloneNotSupportedException ex) {
      return null;
    }
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public RewriteRule active(boolean active) {
    setActive(active);
    return this;
  }

  public String getMatchHeader() {
    return matchHeader;
  }

  public void setMatchHeader(String matchHeader) {
    this.matchHeader = matchHeader;
  }

  public RewriteRule matchHeader(String matchHeader) {
    setMatchHeader(matchHeader);
    return this;
  }

  public boolean isMatchHeaderRegex() {
    return matchHeaderRegex;
  }

  public void setMatchHeaderRegex(boolean matchHeaderRegex) {
    this.matchHeaderRegex = matchHeaderRegex;
  }

  public RewriteRule matchHeaderRegex(boolean matchHeaderRegex) {
    setMatchHeaderRegex(matchHeaderRegex);
    return this;
  }

  /**
   * URL and query rules always act on the request and status rules never do; header and body rules
   * use the stored flag. For the forced types, setMatchRequest changes nothing this getter
   * reports.
   */
  public boolean isMatchRequest() {
    return switch (ruleType) {
      case RewriteRule.TYPE_URL_HOST, RewriteRule.TYPE_URL_PATH, RewriteRule.TYPE_URL,
          RewriteRule.TYPE_URL_QUERY_ADD, RewriteRule.TYPE_URL_QUERY_MODIFY, RewriteRule.TYPE_URL_QUERY_REMOVE ->
          true;
      case RewriteRule.TYPE_RESPONSE_STATUS ->
          false;
      default ->
          matchRequest;
    };
  }

  public void setMatchRequest(boolean matchRequest) {
    this.matchRequest = matchRequest;
  }

  public RewriteRule matchRequest(boolean matchRequest) {
    setMatchRequest(matchRequest);
    return this;
  }

  /**
   * Mirror of isMatchRequest: status rules always apply to the response, and URL and query rules
   * never do.
   */
  public boolean isMatchResponse() {
    return switch (ruleType) {
      case RewriteRule.TYPE_URL_HOST, RewriteRule.TYPE_URL_PATH, RewriteRule.TYPE_URL,
          RewriteRule.TYPE_URL_QUERY_ADD, RewriteRule.TYPE_URL_QUERY_MODIFY, RewriteRule.TYPE_URL_QUERY_REMOVE ->
          false;
      case RewriteRule.TYPE_RESPONSE_STATUS ->
          true;
      default ->
          matchResponse;
    };
  }

  public void setMatchResponse(boolean matchResponse) {
    this.matchResponse = matchResponse;
  }

  public RewriteRule matchResponse(boolean matchResponse) {
    setMatchResponse(matchResponse);
    return this;
  }

  public String getMatchValue() {
    return matchValue;
  }

  public void setMatchValue(String matchValue) {
    this.matchValue = matchValue;
  }

  public RewriteRule matchValue(String matchValue) {
    setMatchValue(matchValue);
    return this;
  }

  public boolean isMatchValueRegex() {

    return matchValueRegex;
  }

  public void setMatchValueRegex(boolean matchValueRegex) {
    this.matchValueRegex = matchValueRegex;
  }

  public RewriteRule matchValueRegex(boolean matchValueRegex) {
    setMatchValueRegex(matchValueRegex);
    return this;
  }

  public String getNewHeader() {
    return newHeader;
  }

  public void setNewHeader(String newHeader) {
    this.newHeader = newHeader;
  }

  public RewriteRule newHeader(String newHeader) {
    setNewHeader(newHeader);
    return this;
  }

  public boolean isNewHeaderRegex() {
    return newHeaderRegex;
  }

  public void setNewHeaderRegex(boolean newHeaderRegex) {
    this.newHeaderRegex = newHeaderRegex;
  }

  public RewriteRule newHeaderRegex(boolean newHeaderRegex) {
    setNewHeaderRegex(newHeaderRegex);
    return this;
  }

  public String getNewValue() {
    return newValue;
  }

  public void setNewValue(String newValue) {
    this.newValue = newValue;
  }

  public RewriteRule newValue(String newValue) {
    setNewValue(newValue);
    return this;
  }

  public boolean isNewValueRegex() {

    return newValueRegex;
  }

  public void setNewValueRegex(boolean newValueRegex) {
    this.newValueRegex = newValueRegex;
  }

  public RewriteRule newValueRegex(boolean newValueRegex) {
    setNewValueRegex(newValueRegex);
    return this;
  }

  public int getRuleType() {
    return ruleType;
  }

  public void setRuleType(int ruleType) {
    this.ruleType = ruleType;
  }

  public RewriteRule ruleType(int ruleType) {
    setRuleType(ruleType);
    return this;
  }

  public boolean isMatchWholeValue() {
    return matchWholeValue;
  }

  public void setMatchWholeValue(boolean matchWholeValue) {
    this.matchWholeValue = matchWholeValue;
  }

  public RewriteRule matchWholeValue(boolean matchWholeValue) {
    setMatchWholeValue(matchWholeValue);
    return this;
  }

  /**
   * Fills in a missing value and stores it, so later changes to the type or the regex flag don't
   * alter it. The default is true for body rules and for URL or query rules whose value is not a
   * regex, and false otherwise. For example, a Modify Header rule defaults to false and a plain
   * Path rule to true.
   */
  public boolean isCaseSensitive() {
    if (caseSensitive == null) {
      caseSensitive = ruleType == TYPE_BODY || (isURLRule() && !matchValueRegex);
    }
    return caseSensitive;
  }

  /**
   * Covers the three URL types and the three query types; only isCaseSensitive calls it.
   */
  private boolean isURLRule() {
    return switch (ruleType) {
      case RewriteRule.TYPE_URL_HOST,
          RewriteRule.TYPE_URL_PATH,
          RewriteRule.TYPE_URL,
          RewriteRule.TYPE_URL_QUERY_ADD,
          RewriteRule.TYPE_URL_QUERY_MODIFY,
          RewriteRule.TYPE_URL_QUERY_REMOVE -> true;
      default -> false;
    };
  }

  /**
   * Once a value is set, the derived default in isCaseSensitive no longer applies.
   */
  public void setCaseSensitive(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }

  public RewriteRule caseSensitive(boolean caseSensitive) {
    setCaseSensitive(caseSensitive);
    return this;
  }

  /**
   * Acts only when replaceType is 0, so running it again, or on a rule with a saved mode, changes
   * nothing. Example: a Modify Header rule with a regex value and no saved mode becomes
   * REPLACE_FIRST with matchWholeValue set. A Body rule becomes REPLACE_ALL and keeps its
   * matchWholeValue.
   */
  private void correctForLegacy() {
    // A replaceType of 0 means no value was saved, so derive one from the rule type.
    if (replaceType == REPLACE_LEGACY) {
      replaceType = (ruleType == TYPE_BODY) ? REPLACE_ALL : REPLACE_FIRST;

      // Such rules matched regexes against the whole value; keep that for all but body rules.
      if (matchValueRegex && (ruleType != TYPE_BODY)) {
        matchWholeValue = true;
      }
    }
  }

  /**
   * Returns 0 for a rule with no saved mode until init has run.
   */
  public int getReplaceType() {
    return replaceType;
  }

  public void setReplaceType(int replaceType) {
    this.replaceType = replaceType;
  }

  public RewriteRule replaceType(int replaceType) {
    setReplaceType(replaceType);
    return this;
  }
}
