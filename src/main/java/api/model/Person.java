package api.model;

public class Person {
}
