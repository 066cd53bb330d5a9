package brivedor.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.Random;

public class RandomSequence implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	// only the seed and the number of gets are serialized; the generator is rebuilt from them
	private Random randomGenerator_;
	private int randomSeed_;
	private int numRandomGet_;
	


	public RandomSequence()
	{
		super();

		randomGenerator_ = new Random();
		// Seed is 0 to 999, drawn from MathUtil's shared generator.
		randomSeed_ = MathUtil.getRandomInt(1000);
		randomGenerator_.setSeed(randomSeed_);
		numRandomGet_ = 0;

	}
	
	/**
	 * Each call counts as one get, whatever the caller then draws. readObject replays each get as
	 * one nextInt().
	 */
	protected Random getRandomObj() { numRandomGet_++; return randomGenerator_; }


	private void writeObject(ObjectOutputStream aObjectOutputStream) throws IOException 
	{		
		// Seed then count, the order readObject reads them.
		aObjectOutputStream.writeInt(randomSeed_);
		aObjectOutputStream.writeInt(numRandomGet_);
	}
	  

	// rebuild the generator from the seed and advance it by the stored number of gets
	private void readObject(ObjectInputStream aObjectInputStream) throws OptionalDataException, ClassNotFoundException, IOException 
	{
		randomSeed_ = aObjectInputStream.readInt();
		numRandomGet_ = aObjectInputStream.readInt();

		Logger.logInfo("RandomSequence, seed: " + randomSeed_ + " numGet: " + numRandomGet_);
		
		randomGenerator_ = new Random();
		randomGenerator_.setSeed(randomSeed_);

		// Restoring costs one nextInt() per recorded get, so the load time grows with
		// numRandomGet_.
		for (int i = 0; i < numRandomGet_; i++)
			randomGenerator_.nextInt();
		
	}
	  
	
	
}
