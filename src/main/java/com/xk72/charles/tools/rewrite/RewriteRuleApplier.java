/*
 * Applies one rewrite rule to a proxied exchange. The constructor takes a snapshot of the rule's
 * match and replacement settings and compiles any regexes. rewriteEvent handles URL, host, path
 * and query rules, applyToFields handles a list of header or query fields, and rewriteBody handles
 * a body string. Each path calls findMatch on a value, then builds the replacement with
 * replaceValue. Changes are made in place on the ProxyEvent or Fields, and each one is recorded as
 * a note on the event through addNote. Query rules parse the query string into Fields, reuse the
 * field logic and then serialise the fields back.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.lib.QueryStringCodec;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.proxy.http.HttpFields;
import com.xk72.util.RegexEscaper;
import com.xk72.util.CollectionUtil;
import com.xk72.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RewriteRuleApplier {
  private final int ruleType;
  /**
   * True when the matching rule setting is null or zero-length. An empty match value makes every
   * value match, and an empty new value keeps the current value.
   */
  private final boolean matchHeaderEmpty;
  private final boolean matchValueEmpty;
  private final boolean newHeaderEmpty;
  private final boolean newValueEmpty;
  /**
   * These are true only when the pattern text is non-empty, so headerPattern and valuePattern are
   * non-null exactly when the matching flag is set.
   */
  private final boolean matchHeaderRegex;
  private final boolean matchValueRegex;
  private final String matchHeader;
  private final String matchValue;
  private final String newHeader;
  private final String newValue;
  private final boolean caseSensitive;
  private final RewriteRule rule;
  /**
   * Supplies logEnabled and log for the match messages written below.
   */
  private RewriteFilter owner;
  private Pattern headerPattern;
  private Pattern valuePattern;

  /**
   * Most settings are read once here, but isMatchWholeValue and getReplaceType are still read from
   * the rule each time a value is matched or replaced.
   */
  public RewriteRuleApplier(RewriteFilter trw, RewriteRule filterRule) {
    owner = trw;
    rule = filterRule;
    ruleType = rule.getRuleType();
    matchHeaderEmpty = rule.getMatchHeader() == null || rule.getMatchHeader().length() == 0;
    matchValueEmpty = rule.getMatchValue() == null || rule.getMatchValue().length() == 0;
    newHeaderEmpty = rule.getNewHeader() == null || rule.getNewHeader().length() == 0;
    newValueEmpty = rule.getNewValue() == null || rule.getNewValue().length() == 0;
    matchHeaderRegex = (!matchHeaderEmpty) && rule.isMatchHeaderRegex();
    matchValueRegex = (!matchValueEmpty) && rule.isMatchValueRegex();
    this.matchHeader = rule.getMatchHeader();
    this.matchValue = rule.getMatchValue();
    this.newHeader = rule.getNewHeader();
    this.newValue = rule.getNewValue();
    caseSensitive = rule.isCaseSensitive();
    int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE;
    if (matchHeaderRegex) {
      headerPattern = RegexEscaper.compile(rule.getMatchHeader(), flags);
    }
    if (matchValueRegex) {
      valuePattern = RegexEscaper.compile(rule.getMatchValue(), flags);
    }
  }

  private static String buildUrl(ProxyEvent pe) {
    return pe.getProtocol() + "://" + pe.getHost() + (pe.getPort() != -1 ? ":" + pe.getPort() : "") + pe.getPath();
  }

  public final boolean rewriteEvent(ProxyEvent pe) {
    String stringValue;
    // The host, path and URL types match against host, path or full URL; the query types handle
    // query parameters and always report true; other types are left untouched here.
    if (ruleType == RewriteRule.TYPE_URL_HOST) {
      stringValue = pe.getHost();
    } else if (ruleType == RewriteRule.TYPE_URL_PATH) {
      stringValue = pe.getPath();
    } else if (ruleType == RewriteRule.TYPE_URL) {
      stringValue = buildUrl(pe);
    } else if (ruleType == RewriteRule.TYPE_URL_QUERY_ADD || ruleType == RewriteRule.TYPE_URL_QUERY_MODIFY || ruleType == RewriteRule.TYPE_URL_QUERY_REMOVE) {
      rewriteQuery(pe);
      return true;
    } else {
      return false;
    }
    // A null host or path counts as no match.
    if (stringValue != null) {
      RewriteMatch match = findMatch(stringValue);
      if (match.isMatched()) {
        Matcher matcher = match.getMatcher();
        applyRewrite(pe, matcher, stringValue);
        return true;
      }
    }
    return false;
  }

  /**
   * With no new value set, the current host, path or URL becomes the new value. The rule then
   * still logs and adds a note, but the effective value stays the same.
   */
  private void applyRewrite(ProxyEvent pe, Matcher matcher, String stringValue) {
    String newValue;
    if (!newValueEmpty) {
      newValue = replaceValue(matcher, stringValue);
    } else if (ruleType == RewriteRule.TYPE_URL_HOST) {
      newValue = pe.getHost();
    } else if (ruleType == RewriteRule.TYPE_URL_PATH) {
      newValue = pe.getPath();
    } else if (ruleType == RewriteRule.TYPE_URL) {
      newValue = buildUrl(pe);
    } else {
      newValue = null;
    }
    if (owner.logEnabled) {
      owner.log(pe, "Matched: " + rule, "Rewrite: " + newValue);
    }
    if (ruleType == RewriteRule.TYPE_URL_HOST) {
      addNote(pe, "Rewrite Tool: host \"" + pe.getHost() + "\" => \"" + newValue + "\"");
      // The remote address is cleared only when the host actually changes; an unchanged host keeps
      // it.
      if (!CollectionUtil.equal(newValue, pe.getHost())) {
        pe.setRemoteAddress(null);
      }

      try {
        // Wrapping the value as a URL authority lets h:8080 set both host and port. When no port
        // is given, the existing port is kept.
        URL url = UrlUtil.parseURL("http://" + newValue + "/");
        pe.setHost(url.getHost());
        if (url.getPort() != -1) {
          pe.setPort(url.getPort());
        }
      } catch (MalformedURLException e) {
        RewriteTool.LOG.log(Level.WARNING, "Rewrite Headers: URL host rewrite made bad URL: " + newValue, e);
        // When parsing fails, the raw value is stored as the host and the port is left unchanged.
        pe.setHost(newValue);
      }

      // The Host header is only replaced when one is already present, and it gets the raw new
      // value including any port.
      Fields header = pe.getRequestHeader();
      if (header != null && header.getHost() != null) {
        header.setHost(newValue);
      }
    } else if (ruleType == RewriteRule.TYPE_URL_PATH) {
      addNote(pe, "Rewrite Tool: path \"" + pe.getPath() + "\" => \"" + newValue + "\"");
      pe.setPath(newValue);
    } else if (ruleType == RewriteRule.TYPE_URL) {
      try {
        // Parsing happens before any change, so a malformed URL leaves the event unchanged apart
        // from the logged warning.
        URL url = UrlUtil.parseURL(newValue);
        addNote(pe, "Rewrite Tool: URL \"" + pe.toURL() + "\" => \"" + newValue + "\"");
        if (!CollectionUtil.equal(pe.getHost(), url.getHost())) {
          pe.setRemoteAddress(null);
        }
        // The remote port is reset when the port differs, or when both ports are -1 but the
        // protocol changes, for example from http to https with default ports.
        if (url.getPort() != pe.getPort() || (url.getPort() < 0 && !CollectionUtil.equal(pe.getProtocol(), url.getProtocol()))) {
          pe.setRemotePort(0);
        }
        pe.setProtocol(url.getProtocol());
        pe.setHost(url.getHost());
        pe.setPort(url.getPort());
        pe.setDefaultPort(UrlUtil.getDefaultPort(url));
        // A URL with a query sets the whole file, meaning path plus query; otherwise only the path
        // is set.
        if (url.getQuery() != null) {
          pe.setFile(url.getFile());
        } else {
          pe.setPath(url.getPath());
        }
        Fields header = pe.getRequestHeader();
        if (header != null && header.getHost() != null) {
          // The header gets host:port when an explicit port is set, otherwise just the host.
          header.setHost(pe.getPort() != -1 ? pe.getHost() + ":" + pe.getPort() : pe.getHost());
        }
      } catch (MalformedURLException e) {
        RewriteTool.LOG.log(Level.WARNING, "Rewrite Headers: URL rewrite made bad URL: " + newValue, e);
      }
    }
  }

  private static void addNote(ProxyEvent pe, String note) {
    pe.addToListAttribute("com.xk72.charles.NOTES", note);
  }

  /**
   * StringTokenizer skips empty tokens, so a&&b yields two fields. A token without '=' becomes a
   * field with a null value and is written back without '='. Names are kept as they are, while
   * values go through the codec on the way in and on the way out.
   */
  private void rewriteQuery(ProxyEvent pe) {
    String query = pe.getQuery();
    Fields fields = new Fields();
    if (query != null) {
      StringTokenizer queryTokenizer = new StringTokenizer(query, "&");
      int i;
      String param;
      String name;
      String value;
      while (queryTokenizer.hasMoreTokens()) {
        param = queryTokenizer.nextToken();
        if ((i = param.indexOf('=')) != -1) {
          name = param.substring(0, i);
          value = QueryStringCodec.decode(param.substring(i + 1));
          fields.addField(name, value);
        } else {
          fields.addField(param, null);
        }
      }
    }
    // The boolean result is ignored: the query is rebuilt from whatever fields remain, even when
    // nothing matched.
    this.applyToFields(pe, fields, "query");
    if (fields.getFieldCount() != 0) {
      StringBuffer sb = new StringBuffer();
      int fieldCount = fields.getFieldCount();
      for (int i = 0; i < fieldCount; i++) {
        String name = fields.getFieldName(i);
        sb.append(name);
        String value = fields.getFieldValue(i);
        if (value != null) {
          sb.append('=');
          sb.append(QueryStringCodec.encode(value));
        }
        if (i < (fieldCount - 1)) {
          sb.append('&');
        }
      }
      pe.setQuery(sb.toString());
    } else if (query != null) {
      pe.setQuery(null);
    }
  }

  /**
   * Returns true if any field was rewritten. The last argument only labels the notes, for example
   * "query".
   */
  public final boolean applyToFields(ProxyEvent pe, Fields fields, String fieldName) {
    if (matchHeaderEmpty) {
      // no name to match: add a new field in one shot, rewrite the status, or match on values only
      if ((ruleType == RewriteRule.TYPE_HEADER_ADD || ruleType == RewriteRule.TYPE_URL_QUERY_ADD) && matchValueEmpty && !newHeaderEmpty && !newValueEmpty) {
        return rewriteField(pe, fields, -1, null, null, null, fieldName);
      } else if (this.ruleType == RewriteRule.TYPE_RESPONSE_STATUS) {
        return rewriteStatus(pe, fields);
      }
      boolean rewrote = false;
      // Values are copied because remove rules shrink fields while the loop runs.
      List l = new ArrayList(fields.getFieldValues());
      // Indices come from the copy; fields removed so far are subtracted so each index matches its
      // current position in fields.
      int removed = 0;
      for (int i = 0; i < l.size(); i++) {
        // Example of the index shift: when copy entries 1 and 2 are both removed, the first
        // removal is at index 1, and copy entry 2 is then also at index 1 in fields.
        if (rewriteField(pe, fields, i - removed, null, null, (String) l.get(i), fieldName)) {
          rewrote = true;
          if (ruleType == RewriteRule.TYPE_HEADER_REMOVE || ruleType == RewriteRule.TYPE_URL_QUERY_REMOVE) {
            removed++;
          }
        }
      }
      return rewrote;
    }
    // run through fields checking if any match
    boolean rewrote = false;
    int removed = 0;
    if (matchHeaderRegex) {
      // regex name match
      List names = new ArrayList(fields.getFieldNames());
      List values = new ArrayList(fields.getFieldValues());
      for (int i = 0; i < names.size(); i++) {
        String currentName = (String) names.get(i);
        Matcher matcher;
        String currentValue;
        // matches() requires the whole name to fit the pattern. The matcher is passed on so that a
        // new name can reuse its groups.
        if ((matcher = headerPattern.matcher(currentName)).matches()) {
          currentValue = (String) values.get(i);
          if (rewriteField(pe, fields, i - removed, matcher, currentName, currentValue, fieldName)) {
            rewrote = true;
            if (ruleType == RewriteRule.TYPE_HEADER_REMOVE || ruleType == RewriteRule.TYPE_URL_QUERY_REMOVE) {
              removed++;
            }
          }
        }
      }
    } else {
      // literal name match
      List names = new ArrayList(fields.getFieldNames());
      List values = new ArrayList(fields.getFieldValues());
      for (int i = 0; i < names.size(); i++) {
        String currentName = (String) names.get(i);
        String currentValue;
        // do comparison, avoiding creation of matcher
        if ((caseSensitive && currentName.equals(matchHeader) || (!caseSensitive && currentName.equalsIgnoreCase(matchHeader)))) {
          currentValue = (String) values.get(i);
          if (rewriteField(pe, fields, i - removed, null, currentName, currentValue, fieldName)) {
            rewrote = true;
            if (ruleType == RewriteRule.TYPE_HEADER_REMOVE || ruleType == RewriteRule.TYPE_URL_QUERY_REMOVE) {
              removed++;
            }
          }
        }
      }
    }
    return rewrote;
  }

  /**
   * Treats the status as a code plus an optional description, such as "404 Not Found", rewrites
   * that string as a value, and parses the result back. Returns false for non-HTTP fields or when
   * the text did not change.
   */
  private boolean rewriteStatus(ProxyEvent pe, Fields fields) {
    if (!(fields instanceof HttpFields)) {
      return false;
    }
    HttpFields httpFields = (HttpFields) fields;
    try {
      String status = httpFields.getResponseStatus() + (httpFields.getResponseStatusDescription() == null ? "" : " " + httpFields.getResponseStatusDescription());
      String newStatus = rewriteValue(status);
      if (status.equals(newStatus)) {
        return false;
      }
      // A result containing a space is split into code and description.
      int i = newStatus.indexOf(' ');
      if (i != -1) {
        httpFields.setResponseStatus(Integer.parseInt(newStatus.substring(0, i)), newStatus.substring(i + 1));
        addNote(pe, "Rewrite Tool: status changed to \"" + newStatus + "\"");
        return true;
      } else if (status.indexOf(' ') != -1) {
        addNote(pe, "Rewrite Tool: status change resulted in invalid status \"" + newStatus + "\"");
        return false;
      } else {
        // For example, "404" becoming "200" sets code 200 with a null description.
        httpFields.setResponseStatus(Integer.parseInt(newStatus), null);
        addNote(pe, "Rewrite Tool: status changed to \"" + newStatus + "\"");
        return true;
      }
    } catch (ProxyException e) {
      addNote(pe, "Rewrite Tool: status parsing failed: " + e);
      return false;
    } catch (NumberFormatException e) {
      addNote(pe, "Rewrite Tool: replacement resulted in an invalid response status: " + e.getMessage());
      return false;
    }
  }

  private boolean rewriteField(ProxyEvent pe, Fields fields, int fieldIndex, Matcher matchNameMatcher, String fieldName, String fieldValue, String fieldCategory) {
    // A null value, such as a query parameter without '=', is matched as the empty string.
    fieldValue = fieldValue == null ? "" : fieldValue;
    RewriteMatch match = findMatch(fieldValue);
    if (match.isMatched()) {
      Matcher matcher = match.getMatcher();
      return rewriteFieldMatch(pe, fields, fieldIndex, matchNameMatcher, fieldName, matcher, fieldValue, fieldCategory);
    }
    return false;
  }

  /**
   * Adds, modifies or removes one field. fieldIndex must be the field's current position in
   * fields. Returns true whenever it acts, even if the name and value come out unchanged.
   */
  private boolean rewriteFieldMatch(ProxyEvent pe, Fields fields, int fieldIndex, Matcher matchNameMatcher, String fieldName, Matcher matchValueMatcher, String fieldValue, String fieldCategory) {
    // The remove types take the field out once the value matches, whatever the replacement.
    if (ruleType == RewriteRule.TYPE_HEADER_REMOVE || ruleType == RewriteRule.TYPE_URL_QUERY_REMOVE) {
      owner.log(pe, "Matched: " + rule, "Removing: " + fieldName);
      addNote(pe, "Rewrite Tool: " + fieldCategory + " removed \"" + fieldName + "\"");
      fields.removeField(fieldIndex);
      return true;
    }
    // apply replacement
    String newField;
    if (!this.newHeaderEmpty) {
      if (matchHeaderRegex) {
        // The name matcher is non-null only with a regex name. For example, pattern X-(.*) with
        // new name Y-$1 turns X-Id into Y-Id.
        newField = matchNameMatcher.replaceFirst(newHeader);
      } else {
        newField = newHeader;
      }
    } else {
      newField = fieldName;
    }
    String newValue;
    if (!newValueEmpty) {
      newValue = replaceValue(matchValueMatcher, fieldValue);
    } else {
      // With no new value, the value is read from fields at fieldIndex, not from the empty-string
      // form used for matching.
      newValue = fields.getFieldValue(fieldIndex);
    }
    if (owner.logEnabled) {
      owner.log(pe, "Matched: " + rule, "Rewrite: " + newValue);
    }
    // An add appends a new field and leaves the matched field in place.
    if (ruleType == RewriteRule.TYPE_HEADER_ADD || ruleType == RewriteRule.TYPE_URL_QUERY_ADD) {
      addNote(pe, "Rewrite Tool: " + fieldCategory + " added \"" + newField + ": " + newValue + "\"");
      fields.addField(newField, newValue);
    } else if (ruleType == RewriteRule.TYPE_HEADER_MODIFY || ruleType == RewriteRule.TYPE_URL_QUERY_MODIFY) {
      // A note is added only when the name or the value differs, but setField runs in every case.
      if ((newField != null && fieldName != null && !newField.equals(fieldName))
              || (newValue != null && fieldValue != null && !newValue.equals(fieldValue))) {
        addNote(pe, "Rewrite Tool: " + fieldCategory + " \"" + fieldName + ": " + fields.getFieldValue(fieldIndex) + "\" => \"" + newField + ": " + newValue + "\"");
      }
      fields.setField(fieldIndex, newField, newValue);
    } else {
      // Any rule type other than add, modify or remove fails here.
      throw new IllegalStateException("Unsupported rewrite rule type in actionHeadersAndNext: " + ruleType);
    }
    return true;
  }

  /**
   * With no match value, the whole body becomes the new value and a note is always added.
   * Otherwise a note is added only when the text changed.
   */
  public final String rewriteBody(ProxyEvent pe, String strbody) {
    String newBody = rewriteValue(strbody);
    if (matchValueEmpty) {
      addNote(pe, "Rewrite Tool: body replaced \"" + newValue + "\"");
    } else if (!newBody.equals(strbody)) {
      if (matchValueRegex) {
        addNote(pe, "Rewrite Tool: body regex match \"" + matchValue + "\" replacement \"" + newValue + "\"");
      } else {
        addNote(pe, "Rewrite Tool: body match \"" + matchValue + "\" replacement \"" + newValue + "\"");
      }
    }
    return newBody;
  }

  private String rewriteValue(String value) {
    RewriteMatch match = findMatch(value);
    if (match.isMatched()) {
      return replaceValue(match.getMatcher(), value);
    } else {
      return value;
    }
  }

  /**
   * Only regex matches carry a Matcher; empty and literal matches return the shared MATCH, and
   * replaceValue does not use a matcher in those cases.
   */
  private RewriteMatch findMatch(String value) {
    if (matchValueEmpty) {
      return RewriteMatch.MATCH;
    } else if (matchValueRegex) {
      // regex match value
      Matcher matcher = findPattern(value, rule.isMatchWholeValue());
      if (matcher != null) {
        return new RewriteMatch(matcher);
      }
    } else {
      // literal match value
      if (matchesValue(value, rule.isMatchWholeValue())) {
        return RewriteMatch.MATCH;
      }
    }
    return RewriteMatch.NO_MATCH;
  }

  private Matcher findPattern(String value, boolean matchWhole) {
    // Whole-value mode uses matches(), otherwise find(). replaceFirst and replaceAll reset the
    // matcher before replacing, so its position after this check does not matter.
    Matcher matcher = valuePattern.matcher(value);
    if (matchWhole) {
      if (matcher.matches()) {
        return matcher;
      } else {
        return null;
      }
    } else {
      if (matcher.find()) {
        return matcher;
      } else {
        return null;
      }
    }
  }

  private boolean matchesValue(String value, boolean matchWhole) {
    // For example, match "bc" is found in "abcd" in part mode, but whole mode needs equal strings.
    if (matchWhole) {
      if (caseSensitive) {
        return matchValue.equals(value);
      } else {
        return matchValue.equalsIgnoreCase(value);
      }
    } else {
      if (caseSensitive) {
        if (value.indexOf(matchValue) != -1) {
          return true;
        }
      } else {
        // Case-insensitive part mode lowercases both sides before searching.
        if (value.toLowerCase().indexOf(matchValue.toLowerCase()) != -1) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * With no match value, the new value replaces everything. With a regex, the new value may use
   * group references such as $1.
   */
  private String replaceValue(Matcher matcher, String oldValue) {
    if (matchValueEmpty) {
      return newValue;
    }
    if (matchValueRegex) {
      // REPLACE_FIRST replaces only the first occurrence; any other type replaces all.
      if (rule.getReplaceType() == RewriteRule.REPLACE_FIRST) {
        return matcher.replaceFirst(newValue);
      } else {
        return matcher.replaceAll(newValue);
      }
    } else {
      if (rule.getReplaceType() == RewriteRule.REPLACE_FIRST) {
        return replaceLiteral(oldValue, matchValue, newValue);
      } else {
        // replace all
        if (caseSensitive) {
          return StringUtils.replace(oldValue, matchValue, newValue);
        } else {
          return StringUtils.replaceIgnoreCase(oldValue, matchValue, newValue);
        }
      }
    }
  }

  // replaces first instance in value

  private String replaceLiteral(String str, String find, String substitutor) {
    // A case-insensitive search runs on lowercased copies, and the index found is applied to the
    // original: find "B" in "aBc" gives index 1, producing "a" + substitutor + "c".
    String h = caseSensitive ? str : str.toLowerCase();
    String n = caseSensitive ? find : find.toLowerCase();
    int index;
    if ((index = h.indexOf(n)) != -1) {
      return str.substring(0, index) + substitutor + str.substring(index + n.length());
    } else {
      return str;
    }
  }

  public final String toString() {
    return rule.toString();
  }
}
