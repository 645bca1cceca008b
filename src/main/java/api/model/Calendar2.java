package api.model;

public class Calendar2 {
}
