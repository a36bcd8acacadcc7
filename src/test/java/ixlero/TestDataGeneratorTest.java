/*
 * Runs the generator's self-test under JUnit, but only with Java assertions enabled.
 */
package ixlero;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestDataGeneratorTest {

	@Test
	public void selfTestPassesWithAssertionsOn() {
		boolean assertionsOn = false;
		// This assignment runs only when assertions are enabled; otherwise assertionsOn stays
		// false.
		assert assertionsOn = true;
		assertTrue("Assertions must be on.", assertionsOn);
		
		TestDataGenerator testDataGenerator = new TestDataGenerator();
		testDataGenerator.init();
		testDataGenerator.selfTest();
	}
}
