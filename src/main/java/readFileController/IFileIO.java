/*
 * Interface for loading a named file into a MemoryModel: fopen resolves the name to a File, and
 * fread reads it into the model passed to setMemoryModel; either can throw
 * TransactionFailureException.
 */
package readFileController;

import exceptionclasses.TransactionFailureException;

import java.io.File;

import readFileModel.MemoryModel;

/**
 * Reads a file into a memory model.
 */
public interface IFileIO {

    public void setMemoryModel(MemoryModel memoryModel);

    public File fopen(String fileName) throws TransactionFailureException;

    public void fread(File file) throws TransactionFailureException;
}
