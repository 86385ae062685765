/*
 * Holds the ordered list of highlight rules and announces only the replacement of the whole list,
 * as the "categories" property; edits made to the list or its rules in place fire nothing.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * The highlight rules: the first category whose location and conditions match a transaction gives
 * it its colour.
 */
@XStreamAlias("categoryConfiguration")
public class CategoryConfiguration extends AbstractConfiguration {

	private List<CategoryConfiguration$Category> categories = new ArrayList<>();

	/**
	 * Restores an empty list where the file held none, then repairs each rule's condition list, so
	 * callers can iterate both levels without null checks.
	 */
	void init() {
		if (categories == null) {
			categories = new ArrayList<>();
		}
		for (CategoryConfiguration$Category category : categories) {
			category.init();
		}
	}

	public List<CategoryConfiguration$Category> getCategories() {
		return categories;
	}

	public void setCategories(List<CategoryConfiguration$Category> categories) {
		List<CategoryConfiguration$Category> old = this.categories;
		this.categories = categories;
		firePropertyChange("categories", old, categories);
	}
}
