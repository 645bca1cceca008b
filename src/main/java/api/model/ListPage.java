package api.model;

public class ListPage {
}
