-- The frequency library read by DBLibrary. Callers read columns by position: keep their order.
-- Language columns follow the language list of the settings: english, cnsim, cntrd, japanese,
-- russian, hungarian, french, german, dutch, arabic, thai. Only English text is shipped; the
-- other language columns are filled with it at the end.
CREATE TABLE library (lib_id INTEGER PRIMARY KEY, english TEXT, cnsim TEXT, cntrd TEXT, japanese TEXT, russian TEXT, hungarian TEXT, french TEXT, german TEXT, dutch TEXT, arabic TEXT, thai TEXT);
-- color '#000000' means: derive the colour from the frequency
CREATE TABLE item (item_id INTEGER PRIMARY KEY, lib_id INTEGER, color TEXT, freq TEXT);
CREATE TABLE itemname (itemname_id INTEGER PRIMARY KEY, item_id INTEGER, english TEXT, cnsim TEXT, cntrd TEXT, japanese TEXT, russian TEXT, hungarian TEXT, french TEXT, german TEXT, dutch TEXT, arabic TEXT, thai TEXT);
CREATE TABLE itemdes (itemdes_id INTEGER PRIMARY KEY, item_id INTEGER, english TEXT, cnsim TEXT, cntrd TEXT, japanese TEXT, russian TEXT, hungarian TEXT, french TEXT, german TEXT, dutch TEXT, arabic TEXT, thai TEXT);
CREATE TABLE basicdes (basicdes_id INTEGER PRIMARY KEY, basic_id INTEGER, description TEXT);
INSERT INTO library (lib_id, english) VALUES (1, 'Sound tones'), (2, 'Brainwaves'), (3, 'High range');
INSERT INTO item VALUES (1, 1, '#000000', '174'), (2, 1, '#000000', '285'), (3, 1, '#FF0000', '396'), (4, 1, '#FF8000', '417'), (5, 1, '#00FF00', '528');
INSERT INTO item VALUES (6, 2, '#000000', '1'), (7, 2, '#0000FF', '2.5'), (8, 2, '#000000', '7.83'), (9, 2, '#8000FF', '10');
INSERT INTO item VALUES (10, 3, '#000000', '10000'), (11, 3, '#FFFF00', '1000000'), (12, 3, '#000000', '25000000');
INSERT INTO itemname (itemname_id, item_id, english) VALUES (1, 1, 'Tone 174'), (2, 2, 'Tone 285'), (3, 3, 'Tone 396'), (4, 4, 'Tone 417'), (5, 5, 'Tone 528'),
 (6, 6, 'One hertz'), (7, 7, 'Delta'), (8, 8, 'Schumann'), (9, 9, 'Alpha'),
 (10, 10, 'Ten kilohertz'), (11, 11, 'One megahertz'), (12, 12, 'Top of range');
INSERT INTO itemdes (itemdes_id, item_id, english) VALUES (1, 1, 'A low tone of 174 Hz.'), (2, 2, 'A low tone of 285 Hz.'), (3, 3, 'A tone of 396 Hz.'), (4, 4, 'A tone of 417 Hz.'), (5, 5, 'A tone of 528 Hz.'),
 (6, 6, 'The lowest frequency the device plays.'), (7, 7, 'Delta range, 2.5 Hz.'), (8, 8, 'The Schumann resonance, 7.83 Hz.'), (9, 9, 'Alpha range, 10 Hz.'),
 (10, 10, 'A frequency of 10 kHz.'), (11, 11, 'A frequency of 1 MHz.'), (12, 12, 'The highest frequency the device plays, 25 MHz.');
INSERT INTO basicdes (basic_id, description) VALUES (0, 'Harmonizer'), (1, 'Clock meridian'), (2, 'Energy transfer');
UPDATE library SET cnsim = english, cntrd = english, japanese = english, russian = english, hungarian = english, french = english, german = english, dutch = english, arabic = english, thai = english;
UPDATE itemname SET cnsim = english, cntrd = english, japanese = english, russian = english, hungarian = english, french = english, german = english, dutch = english, arabic = english, thai = english;
UPDATE itemdes SET cnsim = english, cntrd = english, japanese = english, russian = english, hungarian = english, french = english, german = english, dutch = english, arabic = english, thai = english;
