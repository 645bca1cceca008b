package api.model;

public class RecurringParent {
}
