package com.xk72.swing;

import javax.swing.Icon;

/**
 * An Icon that can supply a filtered variant of itself.
 */
public interface FilterableIcon extends Icon {
  Icon getFilteredIcon();
}
