package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.core.debug.BreakpointInfo;

/**
 * These calls apply to the whole client, not to one debug target. Exception filters are matched by
 * kind and trimmed message text.
 */
public interface IDebugClientBreakpoints {

    /**
     * Clear all breakpoints for all debug module.
     */
    void clearBreakpoints();

    /**
     * Sets array of {@link BreakpointInfo} to requested modules.
     */
    void setBreakpoints( 
            int requestId,
            String moduleId,
            BreakpointInfo[] breakpoints);

    /**
     * Clear all exception filters
     */
    void clearExceptionFilters();

    /**
     * Sets filter {@link ExceptionFilter} to exception
     * @param filter Exception filter
     */
    void setExceptionFilter(ExceptionFilter filter);

    /**
     * Unset filter {@link  ExceptionFilter} from exception
     * @param filter Exception filter
     */
    void unsetExceptionFilter(ExceptionFilter filter);

    /**
     * Sets an array of function patterns to break on.
     *
     * @param functionFilters string array of function patterns
     */
    void setFunctionBreakpoints(String[] functionFilters);

}
