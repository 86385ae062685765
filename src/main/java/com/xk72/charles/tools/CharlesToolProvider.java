package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.CharlesTool;

import java.util.List;

/**
 * Service provider interface for plugins: each provider found in the plugins directory adds its
 * tools to the Tools menu.
 */
public interface CharlesToolProvider {

    /**
     * Each returned tool is added to the Tools menu. An empty list adds nothing.
     */
    List<CharlesTool> getTools();
}
