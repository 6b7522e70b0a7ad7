package sample;

public class Account {
	/**
	 * Starts at 10.
	 */
	private int balance = 10;

	/*@
	  pre: amount > 0;
	  post: balance >= 0;
	@*/
	public void deposit(int amount) {
		balance += amount;
	}

	/*@
	  pre: amount > 0 && amount <= balance;
	  post: return == balance;
	@*/
	public int withdraw(int amount) {
		// Returns the new balance, which is what the post clause compares.
		balance -= amount;
		return balance;
	}
}
