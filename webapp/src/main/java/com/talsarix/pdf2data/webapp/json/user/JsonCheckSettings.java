/*
 * Check-box setting registered as check, holding a Boolean value; UserJsonAnnotation uses it for
 * its zeroOrOne and oneOrMany flags.
 */
package com.talsarix.pdf2data.webapp.json.user;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("check")
class JsonCheckSettings extends JsonSettings {
    JsonCheckSettings() { super(); }
    JsonCheckSettings(String id, String label, Boolean value) {
        super(id,label,value);
    }
}
