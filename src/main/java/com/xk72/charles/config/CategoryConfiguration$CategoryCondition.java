package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A test on a transaction within a highlight rule: a header (by name), the method, the response
 * code or a tag compared with a value.
 */
@XStreamAlias("categoryCondition")
public class CategoryConfiguration$CategoryCondition {

	private CategoryConfiguration$ConditionType type;
	/** The header name, for the header types. */
	private String name;
	private String value;
	private boolean regex;
	private boolean caseSensitive;
	private boolean matchWholeValue;
	/** Matches when the value does not match. */
	private boolean negate;

	public CategoryConfiguration$ConditionType getType() {
		return type;
	}

	public void setType(CategoryConfiguration$ConditionType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isRegex() {
		return regex;
	}

	public void setRegex(boolean regex) {
		this.regex = regex;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public boolean isMatchWholeValue() {
		return matchWholeValue;
	}

	public void setMatchWholeValue(boolean matchWholeValue) {
		this.matchWholeValue = matchWholeValue;
	}

	public boolean isNegate() {
		return negate;
	}

	public void setNegate(boolean negate) {
		this.negate = negate;
	}


	@Override
	public String toString() {
		// For example, REQUEST_HEADER with name "Accept", value "text/html" and negate set gives
		// "Request Header Accept != text/html". TAG with value "x" gives "Tag = x".
		StringBuilder sb = new StringBuilder();
		// Without a type only the comparison is shown, as "= x".
		if (type != null) {
			sb.append(type);
			// The name is shown only for the header types, where it picks the header.
			if (type == CategoryConfiguration$ConditionType.REQUEST_HEADER || type == CategoryConfiguration$ConditionType.RESPONSE_HEADER) {
				sb.append(' ').append(name);
			}
			sb.append(' ');
		}
		// A null value prints as "null".
		sb.append(negate ? "!= " : "= ").append(value);
		return sb.toString();
	}
}
