/*
 * Holds a repository file path and an untyped WPI repository object, both final and set only by
 * the constructor.
 */
package com.peltanor.loadcompare.ui.model;

public class RepositoryData {

	private final String filePath;

	private final Object wpiRepository;

	public RepositoryData(String filePath, Object wpiRepository) {

		this.filePath = filePath;
		this.wpiRepository = wpiRepository;
	}

	public String getFilePath() {

		return filePath;
	}

	public Object getWpiRepository() {

		return wpiRepository;
	}
}
