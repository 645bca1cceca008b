package api.model;

public class Mark {
}
