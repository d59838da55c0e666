// Stand-in for the load-testing host API, written from this project's calls.
package com.aldelix.trainer.model;

/**
 * The host's trainer file. The project only loads this class at core start; the stand-in reads
 * repositories without one.
 */
public class TrainerFile {
}
