package api.model;

public class Event {
}
