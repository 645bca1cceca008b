package api.model;

public class CalendarOptions {
}
