/*
 * Holds four integers as one value, set by the constructor.
 */
package Water;

class Quad {
	int first;
	int second;
	int third;
	int fourth;
	
	Quad(int first, int second, int third, int fourth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}
}
