package api.model;

public class Reminder {
}
