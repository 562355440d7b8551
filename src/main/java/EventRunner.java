/**
 * Holds one scripted mission trigger: up to six conditions and six actions, each a six-byte row
 * whose first byte is an opcode and whose other bytes are operands. fire tests every condition in
 * order through checkCondition and, only when all hold, runs each action through runAction; a
 * non-repeatable trigger then sets fired, so later calls do nothing. Conditions and actions read
 * and write shared static state in GameCanvas, such as gold, timers, script variables, kill
 * counters and the unit and building tables. Areas are found through indexOfArea, with area id -1
 * standing for the whole map. Unit searches go through findUnitAt, which countUnits and removeUnit
 * reuse.
 */
public final class EventRunner
{
	/**
	 * Number of rows in conditions and actions that are in use; fire reads only these rows, so
	 * with conditionCount 0 every call runs the actions.
	 */
	public byte conditionCount = 0, actionCount = 0;

	/**
	 * Set after a non-repeatable trigger has run its actions; once true, fire returns at once.
	 */
	public boolean fired;

	public boolean repeatable;

	/**
	 * Each row is one opcode byte followed by up to five operand bytes, so a trigger holds at most
	 * six conditions and six actions.
	 */
	public byte[][] conditions = new byte[6][6], actions = new byte[6][6];

	/**
	 * operator selects the test value1 OP value2: 1 is <, 0 is ==, -1 is >, 2 is <= and 3 is
	 * >=. Any other code gives false.
	 */
	private static boolean compare(int value1, int operator, int value2)
	{
		// Only the low byte of operator counts because of the cast, so 255 acts like -1 and tests
		// >.
		if ((byte) operator == 1)
		{
			if (value1 < value2)
			{
				return true;
			}

			return false;
		}
		else if ((byte) operator == 0)
		{
			if (value1 == value2)
			{
				return true;
			}

			return false;
		}
		else if ((byte) operator == -1)
		{
			if (value1 > value2)
			{
				return true;
			}

			return false;
		}
		else if ((byte) operator == 2)
		{
			if (value1 <= value2)
			{
				return true;
			}

			return false;
		}
		else if ((byte) operator == 3)
		{
			if (value1 >= value2)
			{
				return true;
			}

			return false;
		}

		return false;
	}

	public EventRunner()
	{
		this.fired = false;
	}

	/**
	 * Dispatches on the opcode in condition[0]; an unknown opcode gives false, which keeps the
	 * trigger from firing.
	 */
	private boolean checkCondition(int conditionIndex)
	{
		byte[] condition = this.conditions[conditionIndex];

		switch (condition[0])
		{
			case 71:
			{
				// Whole seconds of playTime must reach condition[1], so 5000 ms meets a value of
				// 5.
				if ((GameCanvas.playTime / 1000L) >= condition[1])
				{
					return true;
				}

				return false;
			}
			case 72:
			{
				// condition[1] is in tens of seconds: with 3 the test holds once 30999 ms or less
				// remain, since integer division gives 30.
				if ((GameCanvas.timeLeft / 1000L) <= (condition[1] * 10))
				{
					return true;
				}

				return false;
			}
			case 67:
			{
				// The threshold is condition[3] times 1000, so 5 compares player condition[1]'s
				// gold with 5000, using condition[2] as the operator.
				return compare(GameCanvas.gold[condition[1]], condition[2], condition[3] * 1000);
			}
			case 65:
			{
				// Always true, so a trigger whose only condition is this one fires on its first
				// call.
				return true;
			}
			case 64:
			{
				return GameCanvas.missionStarting;
			}
			case 66:
			{
				// Only equality is tested here; no operator byte is read.
				if (condition[2] == GameCanvas.scriptVars[condition[1]])
				{
					return true;
				}
				
				return false;
			}
			case 70:
			{
				// killsByType is indexed by player condition[1] and type condition[2], and is
				// tested with operator condition[3] against condition[4]; case 68 uses the same
				// layout for completedByType.
				return compare(GameCanvas.killsByType[condition[1]][condition[2]], condition[3], condition[4]);
			}
			case 68:
			{
				return compare(GameCanvas.completedByType[condition[1]][condition[2]], condition[3], condition[4]);
			}
			case 69:
			{
				// condition[5] is the area (-1 for the whole map), condition[1] the player
				// and condition[2] the unit type.
				return compare(countUnits(condition[5], condition[1], condition[2]), condition[3], condition[4]);
			}
		}

		return false;
	}

	/**
	 * Only the first scriptAreaCount rows of scriptAreas are searched. Returns the first row whose id
	 * byte matches, or -1.
	 */
	private static int indexOfArea(int areaId)
	{
		for (int index = 0; index < GameCanvas.scriptAreaCount; index++)
		{
			if (GameCanvas.scriptAreas[index][0] == areaId)
			{
				return index;
			}
		}

		return -1;
	}

	/**
	 * Places one unit of the given type for the player on a random tile in the area and returns
	 * its slot, or -1 when the area id is unknown or placeUnit returns -1.
	 */
	private int spawnUnit(int areaId, int playerIndex, int unitTypeIndex)
	{
		int areaX = 0, areaY = 0, areaWidth = 0, areaHeight = 0;
		byte[] areaRow;

		// -1 covers the whole mapSize square. Any other area id takes x, y, width and height from
		// its area row, and an unknown id spawns nothing.
		if (areaId == -1)
		{
			areaWidth = GameCanvas.mapSize;
			areaHeight = GameCanvas.mapSize;
		}
		else
		{
			int areaIndex = indexOfArea(areaId);
			if (areaIndex == -1)
			{
				return -1;
			}

			areaRow = GameCanvas.scriptAreas[areaIndex];

			areaX = areaRow[1];
			areaY = areaRow[2];
			areaWidth = areaRow[3];
			areaHeight = areaRow[4];
		}

		byte unitCategory = GameCanvas.footprintSizes[unitTypeIndex];
		int finalTileX = 0, finalTileY = 0;
		// For footprint 2 the random offset from the area corner is doubled and then shifted by
		// one, so only every other tile can be picked, starting one tile in.
		if (unitCategory == 2)
		{
			finalTileX = areaX + (GameCanvas.randomInt(areaWidth / 2) << 1) + 1;
			finalTileY = areaY + (GameCanvas.randomInt(areaHeight / 2) << 1) + 1;
		}
		else
		{
			finalTileX = areaX + GameCanvas.randomInt(areaWidth);
			finalTileY = areaY + GameCanvas.randomInt(areaHeight);
		}

		// tile coordinates to isometric screen position
		int screenX = ((finalTileX + finalTileY) << 5) + 32;
		int screenY = ((finalTileX - finalTileY) << 4) + 16;
		// Tile (2,1) gives screen (128,32); footprint 2 then moves it a further half tile to
		// (160,48).
		if (unitCategory == 2)
		{
			screenX += 32;
			screenY += 16;
		}

		int slotIndex = GameCanvas.placeUnit(unitTypeIndex, playerIndex, screenX, screenY, true);
		if (slotIndex != -1)
		{
			// Types below 3 live in unitInfo and unitData, other types in buildingInfo and
			// buildingData. removeUnit and findUnitAt use the same split.
			if (unitTypeIndex < 3)
			{
				// 127 in row 3 marks a script-spawned unit. removeUnit decrements completedByType only for
				// units carrying this mark.
				GameCanvas.unitInfo[playerIndex][3][slotIndex] = 127;
				GameCanvas.unitData[playerIndex][11][slotIndex] |= 1;
			}
			else
			{
				GameCanvas.buildingInfo[playerIndex][3][slotIndex] = 127;
				GameCanvas.buildingInfo[playerIndex][5][slotIndex] = -1;
			}
		}

		return slotIndex;
	}

	/**
	 * Marks the first matching unit at or after startIndex as removed, updates the counters and
	 * returns its slot, or -1 when no match is left.
	 */
	private int removeUnit(int areaId, int playerIndex, int unitTypeIndex, int startIndex)
	{
		// findUnitAt starts one past the index it is given, so passing startIndex - 1 lets slot
		// startIndex itself match.
		int slotIndex = findUnitAt(areaId, startIndex - 1, playerIndex, unitTypeIndex);
		if (slotIndex == -1)
		{
			return -1;
		}

		if (unitTypeIndex < 3)
		{
			GameCanvas.playEffect(5);
			GameCanvas.unitInfo[playerIndex][5][slotIndex] = 13;

			if (GameCanvas.unitInfo[playerIndex][3][slotIndex] == 127)
			{
				GameCanvas.completedByType[playerIndex][GameCanvas.unitInfo[playerIndex][0][slotIndex]]--;
			}

			// The other player's counter goes up: a removal from player 0 credits index 1, and one
			// from player 1 credits index 0.
			GameCanvas.unitsKilled[(byte) (1 - playerIndex)]++;
		}
		else
		{
			GameCanvas.playEffect(5);
			GameCanvas.buildingInfo[playerIndex][4][slotIndex] = 3;

			if (GameCanvas.buildingInfo[playerIndex][3][slotIndex] == 127)
			{
				GameCanvas.completedByType[playerIndex][GameCanvas.buildingInfo[playerIndex][0][slotIndex]]--;
			}

			GameCanvas.buildingsDestroyed[(byte) (1 - playerIndex)]++;
		}

		return slotIndex;
	}

	private int countUnits(int areaId, int playerIndex, int unitTypeIndex)
	{
		int countedUnits = 0;

		// Each pass resumes the search after the last match and adds one to the count; the body is
		// empty and the loop ends at the first -1, so the result is at most 50.
		for (int startIndex = -1; (startIndex = findUnitAt(areaId, startIndex, playerIndex, unitTypeIndex)) != -1; countedUnits++);

		return countedUnits;
	}

	/**
	 * Returns the first slot above startIndex and below 50 whose type matches (any type when
	 * unitTypeIndex is -1) and whose tile lies inside the area, or -1 when none does or the area
	 * id is unknown.
	 */
	private int findUnitAt(int areaId, int startIndex, int playerIndex, int unitTypeIndex)
	{
		int areaX = 0, areaY = 0, areaWidth = 0, areaHeight = 0;
		byte[] areaRow;

		if (areaId != -1)
		{
			int areaIndex = indexOfArea(areaId);
			if (areaIndex == -1)
			{
				return -1;
			}

			areaRow = GameCanvas.scriptAreas[areaIndex];

			areaX = areaRow[1];
			areaY = areaRow[2];
			areaWidth = areaRow[3];
			areaHeight = areaRow[4];
		}
		else
		{
			areaWidth = GameCanvas.mapSize;
			areaHeight = GameCanvas.mapSize;
		}

		if (unitTypeIndex < 3)
		{
			short screenX, screenY;
			int tileX, tileY;

			if (startIndex >= 50)
			{
				return -1;
			}

			for (int slotIndex = startIndex + 1; slotIndex < 50; slotIndex++)
			{
				// Slots with row 8 at -1 or below are skipped before their position is read.
				if ((GameCanvas.unitInfo[playerIndex][8][slotIndex] <= -1) || ((GameCanvas.unitInfo[playerIndex][0][slotIndex] != unitTypeIndex) && (unitTypeIndex != -1) && (unitTypeIndex != -1)))
				{
					continue;
				}

				screenX = GameCanvas.unitData[playerIndex][0][slotIndex];
				screenY = GameCanvas.unitData[playerIndex][1][slotIndex];

				// Turns the isometric screen position back into tiles: screen (96,16) gives 96>>5
				// = 3 and 16>>4 = 1, so tile (2,1).
				tileX = ((screenX >> 5) + (screenY >> 4)) >> 1;
				tileY = ((screenX >> 5) - (screenY >> 4)) >> 1;

				// Tile x is bounded by areaHeight and tile y by areaWidth, the same pairing
				// runAction uses for an area's centre.
				if ((tileX >= areaX) && (tileX < (areaX + areaHeight)) && (tileY >= areaY) && (tileY < (areaY + areaWidth)))
				{
					return slotIndex;
				}
			}
		}
		else
		{
			int screenX, screenY;
			int tileX, tileY;

			if (startIndex >= 50)
			{
				return -1;
			}

			for (int slotIndex = startIndex + 1; slotIndex < 50; slotIndex++)
			{
				if ((GameCanvas.buildingInfo[playerIndex][8][slotIndex] <= -1) || ((GameCanvas.buildingInfo[playerIndex][0][slotIndex] != unitTypeIndex) && (unitTypeIndex != -1) && (unitTypeIndex != -1)))
				{
					continue;
				}

				screenX = GameCanvas.buildingData[playerIndex][0][slotIndex];
				screenY = GameCanvas.buildingData[playerIndex][1][slotIndex];

				tileX = ((screenX >> 5) + (screenY >> 4)) >> 1;
				tileY = ((screenX >> 5) - (screenY >> 4)) >> 1;

				if ((tileX >= areaX) && (tileX < (areaX + areaHeight)) && (tileY >= areaY) && (tileY < (areaY + areaWidth)))
				{
					return slotIndex;
				}
			}
		}

		return -1;
	}

	/**
	 * Dispatches on the opcode in byte 0, and an unknown opcode does nothing. For the unit actions
	 * byte 1 is the player, byte 2 the type, byte 3 the count and byte 4 the area searched or
	 * spawned in.
	 */
	private void runAction(int actionIndex)
	{
		int slotIndex;
		int repeatCount;

		switch (this.actions[actionIndex][0])
		{
			case 98:
			{
				// The count is clamped to 0..50, so a negative byte spawns nothing; spawning stops
				// at the first -1 from spawnUnit.
				repeatCount = Math.min(Math.max(this.actions[actionIndex][3], 0), 50);

				for (int index = 0; index < repeatCount; index++)
				{
					slotIndex = spawnUnit(this.actions[actionIndex][4], this.actions[actionIndex][1], this.actions[actionIndex][2]);
					if (slotIndex == -1)
					{
						return;
					}
				}

				break;
			}
			case 99:
			{
				slotIndex = 0;

				// A count of -1 means up to 50, the number of slots findUnitAt scans.
				for (int index = 0; index < ((this.actions[actionIndex][3] == -1) ? 50 : this.actions[actionIndex][3]); index++)
				{
					// removeUnit's slot plus one is where the next search starts; a miss gives -1
					// + 1 = 0, which ends the action, and the first call, passing 0, makes slot 0
					// eligible.
					if ((slotIndex = removeUnit(this.actions[actionIndex][4], this.actions[actionIndex][1], this.actions[actionIndex][2], slotIndex) + 1) == 0)
					{
						return;
					}
				}

				break;
			}
			case 107:
			{
				GameCanvas.runAction(12);
				break;
			}
			case 97:
			{
				GameCanvas.showMessage(GameCanvas.scriptTexts[this.actions[actionIndex][1]]);
				break;
			}
			case 106:
			{
				GameCanvas.runAction(13);
				break;
			}
			case 104:
			{
				// The operand is in thousands, as in condition 67: 2 adds 2000 gold.
				GameCanvas.gold[this.actions[actionIndex][1]] += (this.actions[actionIndex][2] * 1000);
				break;
			}
			case 103:
			{
				// The operand is in tens of seconds, on the same scale as condition 72: 3 sets
				// 30000 ms.
				GameCanvas.timeLeft = this.actions[actionIndex][1] * 10000;
				break;
			}
			case 105:
			{
				GameCanvas.scriptVars[this.actions[actionIndex][1]] = this.actions[actionIndex][2];
				break;
			}
			case 102:
			{
				GameCore.resetMap(this.actions[actionIndex][1]);
				break;
			}
			case 100:
			{
				slotIndex = -1;

				int areaIndex;
				// Byte 5 names the destination area and byte 4 the area searched for units; an
				// unknown destination ends the action before any unit gets an order.
				byte areaId = this.actions[actionIndex][5];

				int areaX = 0, areaY = 0, areaWidth = 0, areaHeight = 0;
				byte[] areaRow;

				if (areaId == -1)
				{
					areaWidth = GameCanvas.mapSize;
					areaHeight = GameCanvas.mapSize;
				}
				else
				{
					areaIndex = indexOfArea(areaId);
					if (areaIndex == -1)
					{
						return;
					}

					areaRow = GameCanvas.scriptAreas[areaIndex];

					areaX = areaRow[1];
					areaY = areaRow[2];
					areaWidth = areaRow[3];
					areaHeight = areaRow[4];
				}

				// Screen point of the area's centre tile (areaX + height/2, areaY + width/2),
				// without spawnUnit's half-tile offset: an area at (4,2) sized 6 by 6 gives tile
				// (7,5) and screen (384,32).
				int screenX = ((areaX + (areaHeight >> 1)) + (areaY + (areaWidth >> 1))) << 5;
				int screenY = ((areaX + (areaHeight >> 1)) - (areaY + (areaWidth >> 1))) << 4;

				for (int index = 0; index < ((this.actions[actionIndex][3] == -1) ? 50 : this.actions[actionIndex][3]); index++)
				{
					if ((slotIndex = findUnitAt(this.actions[actionIndex][4], slotIndex, this.actions[actionIndex][1], this.actions[actionIndex][2])) == -1)
					{
						return;
					}

					// Slots holding 13 in row 5 or row 4 get no order; removeUnit writes 13 to row
					// 5.
					if ((GameCanvas.unitInfo[this.actions[actionIndex][1]][5][slotIndex] != 13) && (GameCanvas.unitInfo[this.actions[actionIndex][1]][4][slotIndex] != 13))
					{
						GameCanvas.commandUnit(3, slotIndex, this.actions[actionIndex][1], -1, screenX, screenY, -1, -1);
					}
				}

				break;
			}
			case 101:
			{
				slotIndex = -1;

				int areaIndex1;
				byte areaId1 = this.actions[actionIndex][5];

				int areaX1 = 0, areaY1 = 0, areaWidth1 = 0, areaHeight1 = 0;
				byte[] areaRow1;

				if (areaId1 == -1)
				{
					areaWidth1 = GameCanvas.mapSize;
					areaHeight1 = GameCanvas.mapSize;
				}
				else
				{
					areaIndex1 = indexOfArea(areaId1);
					if (areaIndex1 == -1)
					{
						return;
					}

					areaRow1 = GameCanvas.scriptAreas[areaIndex1];

					areaX1 = areaRow1[1];
					areaY1 = areaRow1[2];
					areaWidth1 = areaRow1[3];
					areaHeight1 = areaRow1[4];
				}

				int screenX1 = ((areaX1 + (areaHeight1 >> 1)) + (areaY1 + (areaWidth1 >> 1))) << 5;
				int screenY1 = ((areaX1 + (areaHeight1 >> 1)) - (areaY1 + (areaWidth1 >> 1))) << 4;

				for (int index = 0; index < ((this.actions[actionIndex][3] == -1) ? 50 : this.actions[actionIndex][3]); index++)
				{
					if ((slotIndex = findUnitAt(this.actions[actionIndex][4], slotIndex, this.actions[actionIndex][1], this.actions[actionIndex][2])) == -1)
					{
						return;
					}

					// Works like case 100, but gives command 2 and does not check rows 4 and 5.
					GameCanvas.commandUnit(2, slotIndex, this.actions[actionIndex][1], -1, screenX1, screenY1, -1, -1);
				}

				break;
			}
		}
	}

	/**
	 * Conditions are ANDed and checked in order, stopping at the first false one; actions then run
	 * in row order, so each action sees the effects of the ones before it.
	 */
	public final void fire()
	{
		if (this.fired)
		{
			return;
		}

		for (int index = 0; index < this.conditionCount; index++)
		{
			if (!checkCondition(index))
			{
				return;
			}
		}

		for (int index = 0; index < this.actionCount; index++)
		{
			runAction(index);
		}

		// Repeatable triggers stay armed and run again on every call while their conditions hold.
		if (!this.repeatable)
		{
			this.fired = true;
		}
	}
}
