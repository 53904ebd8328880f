package de.calbenex.epaper.model.repository;

import android.content.Context;

/**
 * Shares the calbenex database and its issue and bookmark methods with AbstractRepository.
 */
public class BookmarkRepository extends AbstractRepository {

	public BookmarkRepository(Context ctx) {
		super(ctx);
	}
	
	//Create
	public void create() {}

	//Read
	public void get() {}

	public void getAll() {}

	//Update
	public void update() {}

	//Delete
	public void delete() {}
}
