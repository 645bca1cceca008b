package icon;

/**
 * An icon that can be picked for an event: a preset icon or a custom one.
 */
public interface IconModel {
}
