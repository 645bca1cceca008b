/*
 * Mutable holder pairing a SourceType with an id and a name.
 */
package types;

public class ResourceRef {

    public SourceType kind;

    public Long id;

    public String name;

    public ResourceRef(SourceType kind, Long id, String name) {
        this.kind = kind;
        this.id = id;
        this.name = name;
    }

}
