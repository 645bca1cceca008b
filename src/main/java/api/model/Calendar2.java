/*
 * Holds one cloud-API calendar as Jackson binds it: unknown JSON fields are skipped when reading,
 * and null fields are left out when writing.
 */
package api.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A calendar of the cloud API.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Calendar2 {
    public String id;
    public String cid;
    public String productId;
    public String type;
    public String name;
    public String summary;
    public String permission;
    public Person owner;
    public CalendarOptions events;
    public List<String> eventTags;
    /**
     * The flags are boxed Booleans, so null means the server sent no value, which is not the same
     * as false.
     */
    public Boolean isMain;
    public Boolean isOpen;
    public Boolean isMine;
    public Boolean isShared;
    public Boolean invited;
    public Boolean subscribing;
    public Boolean canModify;
    public Boolean canDelete;
    public Boolean canManageAcl;
    public Boolean canCreateEvents;
    public Boolean protectStyle;
    /**
     * Kept as a raw JSON tree, so its contents are not bound to any type here.
     */
    public JsonNode extension;
    public Long created;
    public Person creator;
    public Long lastModified;
    public Person lastModifier;
    public Long referred;
}
