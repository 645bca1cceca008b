package api.model;

public class DateTimeValue {
}
