/*
 * Holds one directive from a response, set and read through the accessors.
 */
package com.baidu.duer.dcs.util.message;

public class DcsResponseBody {
    private Directive directive;

    public Directive getDirective() {
        return directive;
    }

    public void setDirective(Directive directive) {
        this.directive = directive;
    }
}
