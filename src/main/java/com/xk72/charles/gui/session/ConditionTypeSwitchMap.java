/*
 * Maps each category condition type's ordinal to a fixed case number from 1 to 5, so other code
 * can switch on those numbers; a type not listed here keeps 0.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.CategoryConfiguration$ConditionType;

/**
 * Ordinal lookup table for switching over category condition types.
 */
final class ConditionTypeSwitchMap {

  /**
   * Sized from values(), so every ordinal has a slot; for example, the slot at REQUEST_METHOD's
   * ordinal holds 1 and TAG's holds 5.
   */
  static final int[] $SwitchMap$com$xk72$charles$config$CategoryConfiguration$ConditionType = new int[CategoryConfiguration$ConditionType.values().length];

  static {
    // Each entry sits in its own try, so a constant that cannot be resolved at run time raises
    // NoSuchFieldError and leaves only its own slot at 0, while the others are still filled.
    try {
      $SwitchMap$com$xk72$charles$config$CategoryConfiguration$ConditionType[CategoryConfiguration$ConditionType.REQUEST_METHOD.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$xk72$charles$config$CategoryConfiguration$ConditionType[CategoryConfiguration$ConditionType.RESPONSE_CODE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$xk72$charles$config$CategoryConfiguration$ConditionType[CategoryConfiguration$ConditionType.REQUEST_HEADER.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$xk72$charles$config$CategoryConfiguration$ConditionType[CategoryConfiguration$ConditionType.RESPONSE_HEADER.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$xk72$charles$config$CategoryConfiguration$ConditionType[CategoryConfiguration$ConditionType.TAG.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
  }

}
