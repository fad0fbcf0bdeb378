-- Game contents shipped as src/main/assets/Contents.rpp (plain SQLite), read by DataImporter
-- (open2 copies it to Contents.db, version 13) and imported into CharacterManager.db. The columns
-- are the ones DataImporter's queries read; a few rows per table so each step imports something.
-- Build: sqlite3 src/main/assets/Contents.rpp < src/main/assets-src/Contents.sql
PRAGMA user_version = 13;
-- _id is the content id that findTipoPgId matches (11 = wizard, the id importMissingClasses uses).
CREATE TABLE class (_id INTEGER PRIMARY KEY, name TEXT, type TEXT, spell_type TEXT);
CREATE TABLE domain (_id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE skill (_id INTEGER PRIMARY KEY, edizione INTEGER, name TEXT, description TEXT, skill_check TEXT, action TEXT, special TEXT, untrained TEXT, restriction TEXT, try_again TEXT, key_ability TEXT, trained TEXT);
CREATE TABLE spell (_id INTEGER PRIMARY KEY, name TEXT, school TEXT, subschool TEXT, descriptor TEXT, level TEXT, components TEXT, casting_time TEXT, range TEXT, target TEXT, area TEXT, effect TEXT, duration TEXT, saving_throw TEXT, spell_resistance TEXT, short_description TEXT, description TEXT, verbal_components TEXT, material_components TEXT, arcane_material_components TEXT, focus TEXT, arcane_focus TEXT, wizard_focus TEXT, sorcerer_focus TEXT, bard_focus TEXT, cleric_focus TEXT, druid_focus TEXT, xp_cost TEXT);
CREATE TABLE power (_id INTEGER PRIMARY KEY, name TEXT, discipline TEXT, subdiscipline TEXT, level TEXT, xp_cost TEXT, manifesting_time TEXT, range TEXT, target TEXT, area TEXT, effect TEXT, duration TEXT, saving_throw TEXT, power_resistance TEXT, short_description TEXT, description TEXT, augment TEXT, display TEXT, descriptor TEXT, power_points TEXT);
CREATE TABLE feat (_id INTEGER PRIMARY KEY, edizione INTEGER, name TEXT, type TEXT, benefit TEXT, special TEXT, normal TEXT, prerequisite TEXT, malus INTEGER DEFAULT 0);
CREATE TABLE item (_id INTEGER PRIMARY KEY, edizione INTEGER, name TEXT, category TEXT, weight REAL, full_text TEXT, special_ability TEXT, aura TEXT);

INSERT INTO class VALUES (11, 'Wizard', 'Base', 'Arcane');
INSERT INTO class VALUES (10, 'Sorcerer', 'Base', 'Arcane');
INSERT INTO class VALUES (3, 'Cleric', 'Base', 'Divine');
INSERT INTO class VALUES (100, 'Battle Scholar', 'Prestige', 'None');
INSERT INTO domain VALUES (1, 'Fire');
INSERT INTO skill VALUES (1, 0, 'Climb', 'Scale a wall or a cliff.', 'None', 'Part of a move action.', 'None', 'None', 'None', 'Yes', 'Str', 'No');
INSERT INTO skill VALUES (2, 1, 'Athletics', 'Climb, jump and swim.', NULL, NULL, NULL, NULL, NULL, NULL, 'Str', NULL);
INSERT INTO spell VALUES (1, 'Light Bolt', 'Evocation', 'None', 'Force', 'Wizard 1', 'V, S', '1 standard action', 'Medium', 'One creature', 'None', 'None', 'Instantaneous', 'None', 'Yes', 'A dart of force.', 'A dart of force strikes the target for 1d4+1 damage.', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None');
-- level: "Class circle" entries joined by ", " (classes by name from the class table, or domains); _id 6 is skipped by the importer.
INSERT INTO spell VALUES (2, 'Spark', 'Evocation', 'None', 'Electricity', 'Sorcerer 0, Wizard 0', 'V, S', '1 standard action', 'Close', 'One creature', 'None', 'None', 'Instantaneous', 'None', 'Yes', 'A small jolt.', 'A spark leaps from your finger and deals 1d3 electricity damage.', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None');
INSERT INTO spell VALUES (3, 'Arcane Shield', 'Abjuration', 'None', 'Force', 'Sorcerer 1, Wizard 1', 'V, S', '1 standard action', 'Personal', 'You', 'None', 'None', '1 min./level', 'None', 'No', 'A shield of force.', 'An invisible disc of force floats before you and gives a +4 shield bonus to armor class.', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None');
INSERT INTO spell VALUES (4, 'Mending Light', 'Conjuration', 'Healing', 'None', 'Cleric 1', 'V, S', '1 standard action', 'Touch', 'Creature touched', 'None', 'None', 'Instantaneous', 'Will half (harmless)', 'Yes (harmless)', 'Heals a few wounds.', 'A warm light closes wounds and heals 1d8 points of damage +1 per caster level (maximum +5).', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None');
INSERT INTO spell VALUES (5, 'Ember Ward', 'Abjuration', 'None', 'Fire', 'Cleric 2, Fire 2', 'V, S, DF', '1 standard action', 'Touch', 'Creature touched', 'None', 'None', '10 min./level', 'Fortitude negates (harmless)', 'Yes (harmless)', 'Protection from fire.', 'The warded creature ignores the first 10 points of fire damage of each attack.', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None');
INSERT INTO spell VALUES (7, 'Fire Burst', 'Evocation', 'None', 'Fire', 'Sorcerer 2, Wizard 2, Fire 3', 'V, S, M', '1 standard action', 'Medium', 'None', '10-ft.-radius burst', 'None', 'Instantaneous', 'Reflex half', 'Yes', 'A burst of flame.', 'Flames fill the area and deal 1d6 fire damage per caster level (maximum 5d6).', 'None', 'A pinch of sulfur', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None');
INSERT INTO spell VALUES (8, 'Wind Wall', 'Evocation', 'None', 'Air', 'Cleric 3, Wizard 3', 'V, S, M/DF', '1 standard action', 'Medium', 'None', 'None', 'Wall up to 10 ft. long/level', '1 round/level', 'None', 'Yes', 'A wall of wind.', 'A curtain of roaring wind blocks arrows and small flying creatures.', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None');
INSERT INTO feat VALUES (1, 0, 'Toughness', 'General', 'You gain 3 extra hit points.', 'None', 'None', 'None', 0);
INSERT INTO feat VALUES (2, 1, 'Alert', NULL, 'You gain +5 to initiative.', NULL, NULL, 'None', 0);
INSERT INTO item VALUES (1, 0, 'Rope', 'Item', 10.0, 'Fifty feet of hempen rope.', '', '');
