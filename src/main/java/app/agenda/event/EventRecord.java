/*
 * Base record for feed entries. load copies flat string fields from the data node, turns the tags,
 * detailTags and userGroupId arrays into lists, and stores original_data as a meta tree that can
 * be re-parsed on demand. The meta string is parsed as JSON to get the provider name and URL; any
 * failure there is printed and ignored. Subclasses either call this load first and then override
 * fields, or replace it and reuse the helpers here.
 */
package app.agenda.event;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.util.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventRecord extends EventBase {
    /**
     * One static mapper shared by every instance; it is used only to parse the meta string.
     */
    protected static final ObjectMapper jsonParser = new ObjectMapper();

    public List<String> tags;
    public List<String> detailTags;
    public String providerUrl;
    public List<String> userGroupIds;
    public String dispType;
    public String platform;
    public String meta;
    public String runType;
    public String totalUser;
    public String category2;
    public String genre;
    public String latlon;
    public String dispSize;
    /**
     * Serialized form of parsedMeta, kept so the tree can be rebuilt whenever parsedMeta is null.
     */
    private String metaJson;
    /**
     * Transient cache of the tree; setMetaTree and getMetaTree keep it in step with metaJson.
     */
    private transient JsonNode parsedMeta;

    @Override
    public void load(Context context, JsonNode data, JsonNode info) {
        category2 = StringUtils.getString(data, "category");
        provider = StringUtils.getString(data, "dataModel");
        fallbackTitle = StringUtils.getString(data, "datetime");
        sourceName = StringUtils.getString(data, "title");
        summary = StringUtils.getString(data, "description");
        dispSize = StringUtils.getString(data, "dispSize");
        dispType = StringUtils.getString(data, "dispType");
        genre = StringUtils.getString(data, "genre");
        dataSource = StringUtils.getString(data, "id");
        meta = StringUtils.getString(data, "meta");
        platform = StringUtils.getString(data, "platform");
        runType = StringUtils.getString(data, "runType");
        tags = extractStringList(data, "tags");
        detailTags = extractStringList(data, "detailTags");
        latlon = StringUtils.getString(data, "latlon");
        totalUser = StringUtils.getString(data, "totalUser");
        category = StringUtils.getString(data, "url");
        userGroupIds = extractStringList(data, "userGroupId");
        if(info != null) {
            imageUrl = StringUtils.getString(info, "useAttributeId");
        }
        // Sets both metaJson and parsedMeta; RssEntry reads this tree right after calling
        // super.load.
        setMetaTree(StringUtils.parseTree(StringUtils.getString(data, "original_data")));

        // コンテンツプロバイダ
        try {
            // An empty meta skips parsing. Invalid JSON throws inside readValue and leaves note
            // and providerUrl as they were.
            if(!TextUtils.isEmpty(meta)) {
                JsonNode metaJson = jsonParser.readValue(meta, JsonNode.class);
                if(metaJson != null) {
                    JsonNode providerJson = metaJson.get("provider");
                    if(providerJson != null) {
                        note = StringUtils.getString(providerJson, "name");
                        providerUrl = StringUtils.getString(providerJson, "url");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the first entry of each list is shown; an empty list gives null.
        groupName = firstElement(tags);
        tagLine = firstElement(detailTags);
    }

    /**
     * Returns the cached tree, or parses metaJson when the cache is empty. The check is repeated
     * inside the lock, so a thread that waited on the lock reuses the tree the first thread built.
     */
    public JsonNode getMetaTree() {
        JsonNode tree = this.parsedMeta;
        if(tree == null) {
            synchronized (this) {
                tree = this.parsedMeta;
                if(tree == null) {
                    tree = StringUtils.parseTree(this.metaJson);
                    this.parsedMeta = tree;
                }
            }
        }
        return tree;
    }

    /**
     * Always returns a list, empty when the key is missing or is not an array. JSON null elements
     * are skipped and other elements go through asText, so a number 7 becomes "7".
     */
    protected List<String> extractStringList(JsonNode data, String path) {
        List<String> values = new ArrayList<String>();
        JsonNode tags = data.get(path);
        if(tags != null && tags.isArray()) {
            for(int j=0;j<tags.size();j++) {
                if(tags.get(j) != null && !tags.get(j).isNull()) {
                    values.add(tags.get(j).asText());
                }
            }
        }
        return values;
    }

    public String firstElement(List<String> list) {
        if(list==null || list.size()==0) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Keeps the tree and its JSON string together; passing null clears both.
     */
    public void setMetaTree(JsonNode rootNode) {
        this.parsedMeta = rootNode;
        this.metaJson = rootNode != null ? StringUtils.toJsonString(rootNode) : null;
    }

    public EventRecord(Context context, JsonNode data, JsonNode info) {
        super(context, data, info);
    }
}
