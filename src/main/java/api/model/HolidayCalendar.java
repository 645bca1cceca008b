package api.model;

public class HolidayCalendar {
}
