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
INSERT INTO class VALUES (100, 'Battle Scholar', 'Prestige', 'None');
INSERT INTO domain VALUES (1, 'Fire');
INSERT INTO skill VALUES (1, 0, 'Climb', 'Scale a wall or a cliff.', 'None', 'Part of a move action.', 'None', 'None', 'None', 'Yes', 'Str', 'No');
INSERT INTO skill VALUES (2, 1, 'Athletics', 'Climb, jump and swim.', NULL, NULL, NULL, NULL, NULL, NULL, 'Str', NULL);
INSERT INTO spell VALUES (1, 'Light Bolt', 'Evocation', 'None', 'Force', 'Wizard 1', 'V, S', '1 standard action', 'Medium', 'One creature', 'None', 'None', 'Instantaneous', 'None', 'Yes', 'A dart of force.', 'A dart of force strikes the target for 1d4+1 damage.', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None', 'None');
INSERT INTO feat VALUES (1, 0, 'Toughness', 'General', 'You gain 3 extra hit points.', 'None', 'None', 'None', 0);
INSERT INTO feat VALUES (2, 1, 'Alert', NULL, 'You gain +5 to initiative.', NULL, NULL, 'None', 0);
INSERT INTO item VALUES (1, 0, 'Rope', 'Item', 10.0, 'Fifty feet of hempen rope.', '', '');
