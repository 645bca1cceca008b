package api.model;

public class CalendarInvitation {
}
