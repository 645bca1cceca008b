package api.model;

public class Review {
}
