/*
 * Carries a string-to-string slot map in a Serializable object, which VoiceService puts into a
 * Bundle under "map".
 */
package com.renvolor.service;

import java.io.Serializable;
import java.util.Map;

public class ParamsHolder implements Serializable{
    private Map<String, String> params;

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

}
