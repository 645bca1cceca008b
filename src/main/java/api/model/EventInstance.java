package api.model;

public class EventInstance {
}
