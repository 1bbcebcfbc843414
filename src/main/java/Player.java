/**
 * Keeps the hero's progression and combat numbers on top of Character. Experience moves state[5]
 * up through the expSteps table and rebuilds stats from the game's stage data, while spent
 * totalExp buys skill upgrades at a quadratically rising price. handleKey turns key ids into
 * movement actions or skill activations, charging stats[5] or potions first. The chosen
 * activeSkill then sets the multiplier in computeDamage. The static keyCodes, activeSkill and
 * equipFlags are shared by every instance.
 */
public final class Player
extends Character
{
	public  int    totalExp;
	public  short  expInLevel;
	public  int    gold;

	/**
	 * Each entry is the running sum of expSteps, e.g. 60+120=180 and 180+200=380; the last value
	 * repeats so the table has 30 entries.
	 */
	public final int [] expThresholds = {
		60,
		180,
		380,
		680,
		1100,
		1660,
		2380,
		3280,
		4380,
		5700,
		7260,
		9080,
		11180,
		13580,
		16300,
		19360,
		22780,
		26580,
		30780,
		35400,
		40460,
		45980,
		51980,
		58480,
		65500,
		73060,
		81180,
		89880,
		99180,
		99180 };

	/**
	 * Experience needed to leave each level, read at index level-1 by addExperience; at the
	 * level-30 cap the final 9300 becomes expInLevel.
	 */
	public final short [] expSteps = {
		60, //1
		120, //2
		200, //3
		300, //4
		420, //5
		560, //6
		720, //7
		900,//8
		1100,//9
		1320,//10
		1560,//11
		1820,//12
		2100,//13
		2400,//14
		2720,//15
		3060,//16
		3420,//17
		3800,//18
		4200,//19
		4620,//20
		5060,//21
		5520,//22
		6000,//23
		6500,//24
		7020,//25
		7560,//26
		8120,//27
		8700,//28
		9300,
		9300
	};

	/**
	 * Base damage per weaponTier, so weaponTier must stay within 0 to 5.
	 */
	public final short [] damageBase = { 12, 18, 32, 48, 62, 80, };	
	public final byte  [] bonusA = { 0, 3, 5, 10, 5, 30 };
	public        byte        bonusB = -1;
	public final byte  [] bonusC = { 4, 8, 16, 24, 28, 32 };
	public final byte  [] bonusD = { 20, 35, 50, 70, 50, 120 };
	public final byte  [] bonusE = { 0, 35, 0, 0, 50, 80 };
	public final byte  [] bonusF = { 0, 2, 6, 4, 3, 1 };

	public  int     potionProgress;
	public  byte    potions;
	public  byte    skillPointsSpent;
	public  byte    cooldown = -1;
	public  byte    []  skillCounts = new byte[ 13 ];
	public  int        money = 0;
	public  byte       morale = 15;
	public  short      hpArray[] = new short[ 2 ];
	public  short      mpArray[] = new short[ 2 ];
	public  byte      levelArray[] = new byte[ 2 ];
	public  short     attackArray[] = new short[ 2 ];			
	public  short     defenseArray[] = new short[ 2 ];			
	public  short     speedArray[] = new short[ 2 ];			

	// these are the key codes that are mapped to each of the special attack keys
	public  static byte []    keyCodes = { -1, -1, -1, -1 };
	// used to map the skill shortcut keys to fighting actions
	public  static byte       activeSkill  =  -1;
	public  byte 		mode;
	public  byte 		statBuffer[] = new byte[ 16 ];

	public  byte       weaponTier = 0;
	public  byte [] 	hpArrayUnused = new byte[ 3 ];


	// flags
	public static byte flags    =  0;
	public static int  equipFlags    =  0;

	/**
	 * stats[3] and stats[5] start equal to stats[2] and stats[4], the same pairing addExperience
	 * restores on each level.
	 */
	public Player( GameBoard gameBoard )
	{
		super( gameBoard, 0, 0 );

		stats[ 2 ] = 50;
		stats[ 3 ] = 50;
		stats[ 4 ] = 50;
		stats[ 5 ] = 50;
		stats[ 6 ] = 10;
		stats[ 7 ] = 10;

		totalExp = 0;
		expInLevel = 0;
		gold = 0;
		potionProgress = 0;
		potions = 0;
		for ( int ctr = 0; 
			  ctr < statBuffer.length; 
			  ctr++ )
		{
			statBuffer[ ctr ] = 0;
		}

		for ( int ctr = 0; 
			  ctr < skillCounts.length; 
			  ctr++ )
		{
			skillCounts[ ctr ] = 0;
		}
	}

	public final void addExperience( int exp )
	{
		// Level 30 is the cap, so no experience is recorded once it is reached.
		if( state[ 5 ] >= 30 )
			return;

		// skillCounts[1] replaces the gain with a fraction of it, dividing before multiplying: 95
		// at count 3 becomes 95/10*3=27.
		switch( skillCounts[1] )
		{
			case 1:  exp = exp / 10; break;
			case 2:  exp = exp / 5; break;
			case 3:  exp = exp / 10 * 3; break;
			case 4:  exp = exp / 10 * 4; break;
			case 5:  exp = exp / 2; break;
		}

		// Doubling applies only when bit 4 of unlockFlags is set and modeSlot(0, 0, false) does
		// not return 8.
		if( GameBoard.modeSlot( 0, 0, false ) != 8 && ( game.unlockFlags >> 4 & 1 ) != 0 )
			exp *= 2;

		expInLevel += exp;
		totalExp += exp;

		// One call can pass several levels: at level 1 holding 50, a gain of 80 gives 130, which
		// passes 60 and leaves 70 at level 2, below the 120 needed next.
		while( expInLevel >= expSteps[ state[ 5 ]-1 ] )
		{
			expInLevel -= expSteps[ state[ 5 ]-1 ];
			++state[ 5 ];

			if( state[ 5 ]  >= 30  )
			{
				state[ 5 ] = 30;
				expInLevel = expSteps[ state[ 5 ]-1 ];
				break;
			}

			int increaseHp = GameCanvas.randomRange( 10, 15 );
			int increaseAtk = GameCanvas.randomRange( 8, 12 );
			int increaseDef = GameCanvas.randomRange( 4, 7 );
			int increaseSpd = GameCanvas.randomRange( 4, 7 );
			// Stats are reloaded from stage data row level-1, columns 4, 5, 2 and 3, before the
			// random increases are added, so earlier random gains are overwritten.
			stats[2 ] = (short)GameCanvas.accessField( game.stageData, state[ 5 ]-1, 4, 0, null, false);
			stats[4 ] = (short)GameCanvas.accessField( game.stageData, state[ 5 ]-1, 5, 0, null, false);
			stats[6 ] = (short)GameCanvas.accessField( game.stageData, state[ 5 ]-1, 2, 0, null, false);
			stats[7 ] = (short)GameCanvas.accessField( game.stageData, state[ 5 ]-1, 3, 0, null, false);
			stats[2] += increaseHp;
			// stats[3] and stats[5] are reset to equal the new stats[2] and stats[4].
			stats[3] = stats[2];
			stats[4] += increaseAtk;
			stats[5] = stats[4];
			stats[6] += increaseDef;
			stats[7] += increaseSpd;
			setAction( state[9 ], 9);

			game.triggerEvent( 0 );
			game.triggerEvent( 1 );
			game.triggerEvent( 2 );

		}

	}

	public final void addMoney( int amount )
	{
		money += amount;
		game.triggerEvent( 9 );
		game.triggerEvent( 10 );
		game.triggerEvent( 11 );
	}

	public final void handleKey( int id, boolean pressed )
	{
		switch( id )
		{
			case 0:
			{
				// Key id 0 acts only on press, and not when state[10] is already 1.
				if( pressed && state[ 10 ] != 1)
				{
					setAction( state[9 ], 1);
				}
				break;
			}
			default:
			{
				// In state 3 key releases are ignored, and any input is blocked while state[4] is
				// positive.
				if( state[ 10 ] == 3 )
					if( !pressed )
						return;

				if( state[4] > 0 )
					break;

				int  nextAction = -1;
	
				// Two ids map to each direction; ids for actions 3 and 1 also set facing to 1 and
				// 0. Releases reach here too and reselect the same action.
				switch( id )
				{
					case 4:
					case 1024: 
					{
						nextAction = 2; 
						break;
					}
					case 16:
					case 4096:
					{
						nextAction = 3; 
						facing = 1;
						break;
					}
					case 256:
					case 2048: 
					{
						nextAction = 0; 
						break;
					}
					case 64:
					case 8192:
					{
						nextAction = 1; 
						facing = 0;
						break;
					}
					case 32:
					case 16384:
					{
						if( pressed == true )
							setAction( state[ 9 ], 3 );

						break;
					}
					case 2:
					case 8:
					case 128:
					case 512:
					{
						if( pressed == true )
						{
							// Skill keys 2, 8, 128 and 512 read keyCodes slots 0 to 3; an
							// unassigned slot holds -1, which becomes -8 and leads to setAction
							// with 0.
							if( id == 2 )
								activeSkill = keyCodes[ 0 ];
							else if( id == 8 )
								activeSkill = keyCodes[ 1 ];
							else if( id == 128 )
								activeSkill = keyCodes[ 2 ];
							else if( id == 512 )
								activeSkill = keyCodes[ 3 ];

							// skill actions are numbered from 7
							activeSkill -= 7;

							if( activeSkill >= 0 )
							{
								boolean doSetStance = true;

								switch( activeSkill + 7 )
								{
									case 7:
									{
									   int cost = 15, skillLevel;
										// Level comes from skillCounts[6], one higher when
										// heroState[2] is 14; levels above 4 keep the level-0
										// cost.
										skillLevel = ( game.heroState[2] == 14 ) ? skillCounts[ 6 ]+1 : skillCounts[ 6 ];

										switch( skillLevel )
										{
											case 0: cost = 15; break;
											case 1: cost = 14; break;
											case 2: cost = 12; break;
											case 3: cost = 11; break;
											case 4: cost = 9; break;
										}

										// The cost is taken from stats[5] only when enough is
										// present; otherwise the skill is cancelled and
										// activeSkill reset.
										if( stats[5] < cost )
											doSetStance = false;
										else stats[5] -= cost;

										break;
									}
									case 8:
									{
										int cost = 30, skillLevel;
										skillLevel = ( game.heroState[2] == 14 ) ? skillCounts[ 6 ]+1 : skillCounts[ 6 ];

										switch( skillLevel )
										{
											case 0: cost = 30; break;
											case 1: cost = 27; break;
											case 2: cost = 24; break;
											case 3: cost = 21; break;
											case 4: cost = 18; break;
										}

										if( stats[5] < cost )
											doSetStance = false;
										else stats[5] -= cost;

										break;
									}
									case 9:
									{
										int cost = 20, skillLevel;
										// Unlike skills 7 and 8, this level ignores the
										// heroState[2] bonus.
										skillLevel = skillCounts[ 6 ];

										switch( skillLevel )
										{
											case 0: cost = 20; break;
											case 1: cost = 18; break;
											case 2: cost = 16; break;
											case 3: cost = 14; break;
											case 4: cost = 12; break;
										}

										if( stats[5] < cost )
											doSetStance = false;
										else stats[5] -= cost;

										break;
									}
									case 10:
									{
										if( potions < 1 )
											doSetStance = false;
										else --potions;
										break;
									}
									case 11:
									{
										if( potions < 1 )
											doSetStance = false;
										else --potions;
										break;
									}
									case 12:
									{
										// Skills 10 and 11 spend one potion and skill 12 spends
										// three; with too few the skill is cancelled.
										if( potions < 3 )
											doSetStance = false;
										else potions -= 3;
										break;
									}
									default:
									{
										doSetStance = false;
										break;
									}

								}

								// On failure activeSkill returns to -1 so computeDamage uses the
								// plain formula; on success setAction gets 3 and the skill stays
								// selected.
								if( doSetStance == false )
								{
									activeSkill = -1;
									setAction( state[9 ], 0);
								}
								else setAction( state[9 ], 3);
							}
							else setAction( state[9 ], 0);
						}
						break;
					}
				}

				if( nextAction > -1 )
				{
					// A new direction keeps the current state[10]; repeating the current direction
					// forces state[10] to 2 unless it already is.
					if( nextAction != state[ 9 ] )
					{
						setAction( nextAction, state[ 10 ]);
					}
					else
						if( state[ 10 ] !=  2 )
							setAction( nextAction, 2);
							
				}
			}
		}
	}

	public final int computeDamage( Character other )
	{
		// The attacker's boosted power divided by the target's stats[6] gives a multiplier of
		// at least 1, applied to base damage minus the target's stats[9]. E.g.
		// (10+12)*1.05=23, target 10 gives 2, so (12-5)*2=14.
		int damage = grow( stats[ 6 ] + damageBase[ weaponTier ] );
		int scalar = 0;

		if( other.stats[ 6 ] != 0 )
			scalar = damage / other.stats[ 6 ];

		if( scalar <= 0 ) scalar = 1;

		damage = (  damageBase[ weaponTier ] - other.stats[ 9 ] );
		damage *= scalar;


		// Bit 5 of unlockFlags doubles damage before the skill multiplier.
		if( ( game.unlockFlags >> 5 & 1 ) != 0 )
			damage *= 2;
	
		// With no skill, activeSkill is -1, the switch sees 6 and plain damage returns; skill 8
		// turns 14 into 21, skill 9 into 16, skill 11 into 42.
		switch( activeSkill + 7 )
		{
			case 7: return damage;
			case 8: return damage + ( damage >> 1 );
			case 9: return damage + ( damage / 5 );
			case 10: return damage + ( damage >> 1 );
			case 11: return damage * 3;
			// This skill ignores the damage formula and deals half the target's stats[2].
			case 12: return other.stats[ 2 ] >> 1;
		}

		return damage;
	}

	public final int nextLevelCost()
	{
		// Price grows with the square of upgrades bought: 0 spent costs 50, 1 costs 200, 2 costs
		// 450.
		return ( skillPointsSpent + 1 ) * ( skillPointsSpent + 1 ) * 50;
	}

	public final boolean upgradeSkill( short type )
	{
		// Refuses at the cap in game.skillMax without spending; otherwise pays from totalExp, not
		// expInLevel, so the level is unaffected.
		if( skillCounts[ type ] >= game.skillMax[ type ] )
			return false;

		boolean result = false;
		int cost = nextLevelCost();

		if( totalExp >= cost )
		{
			totalExp -= cost;
			++skillPointsSpent;
			++skillCounts[type];

			result = true;
		}

		return result;
	}

	public final void applyLevelUp()
	{
		// Integer 5% growth leaves small values unchanged: 30 becomes 31 but 19 stays 19.
		stats[ 6 ] = (short) grow( stats[ 6 ] );
		stats[ 9 ] = (byte) growBonus( stats[ 9 ] );
	}

	public final void boostMorale()
	{
		morale += 2;
	}

	public static short scaleShort( short value )
	{
		return (short) ( value + ( value / 10 ) );
	}

	public final void boostDefense()
	{
		stats[ 4 ] += ( stats[ 4 ] / 10 );
	}

	public static int grow( int value )
	{
		return value + ( value / 20 ); // 5% growth
	}

	public static int growBonus( int value )
	{
		return value + ( value / 20 ); // 5% growth
	}

	public final int computeHitChance( Character other )
	{
		int skillLevel = 0;
		// Level starts from skillCounts[3], gaining one when heroState[2] is 16 and one more when
		// equipFlags bit 4 is set.
		skillLevel = ( game.heroState[2] == 16 ) ? skillCounts[ 3 ]+1 : skillCounts[ 3 ];
		int equipBit = (equipFlags >> 4 & 1);

		if( equipBit != 0 )
			skillLevel++;

		int hitChance = ( stats[ 7 ] * 10 );

		int bonus = 0;

		// A target with no positive stats[7] contributes no ratio bonus, which avoids
		// division by zero.
		if( other.stats[ 7 ] > 0 )
			bonus = hitChance / other.stats[ 7 ];

		// Each level adds 5, up to 25 at level 5; higher levels add nothing. E.g. stats[7] 12
		// against 8 gives 120/8=15, plus 10 at level 2 is 25.
		switch( skillLevel )
		{
			case 0: bonus += 0; break;
			case 1: bonus += 5; break;
			case 2: bonus += 10; break;
			case 3: bonus += 15; break;
			case 4: bonus += 20; break;
			case 5: bonus += 25; break;
		}

		return bonus;
	}

}
