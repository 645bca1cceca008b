package api.model;

public class EventCounter {
}
