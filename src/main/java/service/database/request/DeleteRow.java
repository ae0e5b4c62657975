package service.database.request;

/**
 * Request body of the delete command: the table and values of an {@link InsertRow}, whose values
 * select the rows to delete
 */
public class DeleteRow extends InsertRow {
}
