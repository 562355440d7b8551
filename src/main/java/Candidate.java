import java.util.Vector;

/**
 * One move the AI may make: its kind, the map cell or slot it concerns, and how much it is worth.
 * options holds what computeCandidateScores allows for it; empty means it is skipped this round.
 */
final class Candidate
{
	int type, cellX, cellY, extra, score;

	Vector options;

	Candidate(int type, int cellX, int cellY, int extra, int score)
	{
		this.type = type;
		this.cellX = cellX;
		this.cellY = cellY;
		this.extra = extra;
		this.score = score;
	}
}
