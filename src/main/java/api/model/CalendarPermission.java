package api.model;

public class CalendarPermission {
}
