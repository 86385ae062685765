package com.xk72.amf.rpc;

/**
 * One remote call found in an AMF request: its method name, parameters and, when the response is
 * known, its result.
 */
public class AmfRpcCall {
    
    private final String methodName;
    private final Object parameters;
    /**
     * Null until set. It stays null without a response or a matching response body.
     */
    private Object result;
    
    public AmfRpcCall(final String methodName, final Object parameters) {
        this.methodName = methodName;
        this.parameters = parameters;
    }
    
    public final String getMethodName() {
        return methodName;
    }
    
    public final Object getParameters() {
        return parameters;
    }
    
    public final Object getResult() {
        return result;
    }
    
    /**
     * Package-private, so that only the pairing in AMFRPC sets it.
     */
    final void setResult(final Object result) {
        this.result = result;
    }
    
    @Override
    public String toString() {
        return methodName;
    }
}
