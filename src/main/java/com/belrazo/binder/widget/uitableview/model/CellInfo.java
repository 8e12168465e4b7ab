package com.belrazo.binder.widget.uitableview.model;

/**
 * The data of one table row, as a UITableViewAdapter hands it out.
 */
public class CellInfo extends TableItem {
}
