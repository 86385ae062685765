/*
 * Referer Enhancement tool definition: its name, blurb and help text come from the resource
 * bundle, and createFilter returns a RefererEnhancementFilter bound to this tool.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;

import java.util.logging.Logger;

public class RefererEnhancementTool extends AbstractSimpleFilterTool {

    static final Logger LOG = Logger.getLogger("com.xk72.charles.tools.RefererEnhancementTool");

    private static int order = 100;

    public RefererEnhancementTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.RefererEnhancement.name"));
    }

    @Override
    protected final CharlesToolFilter createFilter() {
        return new RefererEnhancementFilter(this);
    }

    @Override
    protected final String getBlurb() {
        return ctx.getBundle().getString("tools.RefererEnhancement.blurb");
    }

    @Override
    protected final String getHelpText() {
        return ctx.getBundle().getString("tools.RefererEnhancement.help");
    }
}
