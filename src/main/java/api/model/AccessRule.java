package api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One entry of a calendar's access list: who (scope, person) may do what (permission).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessRule {
    public String id;
    public TypedValue2 scope;
    public String permission;
    public String label;
    public String message;
    public Person person;
}
