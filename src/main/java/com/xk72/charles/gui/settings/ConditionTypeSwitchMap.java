/*
 * Builds a lookup table from condition-type ordinals to small int case numbers, so a switch over
 * the enum can pick its branch by int. The array is sized to the number of enum constants; five
 * constants receive the values 1 to 5 in the order below, and every other ordinal keeps the
 * default 0.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration$ConditionType;

final class ConditionTypeSwitchMap
{
    static final int[] $SwitchMap$com$xk72$charles$config$CategoryConfiguration$ConditionType;

    static
    {
        $SwitchMap$com$xk72$charles$config$CategoryConfiguration$ConditionType = new int[CategoryConfiguration$ConditionType.values().length];
        // Each assignment has its own guard: if a constant is absent from the enum at run time,
        // the NoSuchFieldError is swallowed and only that slot stays 0 while the others are still
        // filled.
        try
        {
            $SwitchMap$com$xk72$charles$config$CategoryConfiguration$ConditionType[CategoryConfiguration$ConditionType.REQUEST_METHOD.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {}
        try
        {
            $SwitchMap$com$xk72$charles$config$CategoryConfiguration$ConditionType[CategoryConfiguration$ConditionType.RESPONSE_CODE.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {}
        try
        {
            $SwitchMap$com$xk72$charles$config$CategoryConfiguration$ConditionType[CategoryConfiguration$ConditionType.TAG.ordinal()] = 3;
        }
        catch (NoSuchFieldError e)
        {}
        try
        {
            $SwitchMap$com$xk72$charles$config$CategoryConfiguration$ConditionType[CategoryConfiguration$ConditionType.REQUEST_HEADER.ordinal()] = 4;
        }
        catch (NoSuchFieldError e)
        {}
        try
        {
            $SwitchMap$com$xk72$charles$config$CategoryConfiguration$ConditionType[CategoryConfiguration$ConditionType.RESPONSE_HEADER.ordinal()] = 5;
        }
        catch (NoSuchFieldError e)
        {}
    }
}
