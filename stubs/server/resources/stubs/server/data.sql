-- Stand-in backend (stubs/server): the small data set the server starts from (run once, after
-- schema.sql, on a new server database). Dates are computed when it is loaded, relative to today.

-- ===== companies, users, sessions =====
INSERT INTO srv_companies VALUES
  (1, 'acme', 1, 0, 0, NULL, 1, 1, '1.0'),
  (2, 'sso', 0, 1, 0, NULL, 1, 1, '1.0');
INSERT INTO srv_users VALUES
  (1, 1, 'mario.rossi@acme.example', 'Password1', 'Mario', 'Rossi', 1, 1, NULL, 'settimanale', 1, 1, 1, '2',
   CAST(strftime('%s', 'now', '-1 day') AS INTEGER) * 1000),
  (2, 1, 'laura.bianchi@acme.example', 'Password2', 'Laura', 'Bianchi', 1, 1, NULL, 'mensile', 1, 1, 0, '1',
   CAST(strftime('%s', 'now', '-3 days') AS INTEGER) * 1000),
  (3, 1, 'paolo.neri@acme.example', 'Password3', 'Paolo', 'Neri', 1, 0, NULL, '', 0, 0, 0, '',
   CAST(strftime('%s', 'now', '-90 days') AS INTEGER) * 1000),
  (4, 2, 'anna.verdi@sso.example', 'Password4', 'Anna', 'Verdi', 2, 1, NULL, '', 1, 0, 0, '',
   CAST(strftime('%s', 'now', '-1 day') AS INTEGER) * 1000);

-- ===== module flags (dt_modules); the user flags CANCLOSECL, CANDELEGATE, CANEDITPDA,
-- CAN_DELEGATE_TO are added from srv_users =====
INSERT INTO srv_modules VALUES
  (1, 1, 'MODULO_FOLLOW_UP', 'true'), (1, 2, 'MODULO_DELEGA', 'true'), (1, 3, 'MODULO_VIDEO', 'true'),
  (1, 4, 'MODULO_ALLEGATI', 'true'), (1, 5, 'MODULO_DIFETTI', 'true'), (1, 6, 'MODULO_PRODOTTI', 'true'),
  (1, 7, 'MODULO_CAUSA_RADICE', 'true'), (1, 8, 'MODULO_MOSTRA_NV', 'true'),
  (1, 9, 'MODULO_FOTO_PER_ITEM', '3'), (1, 10, 'MODULO_VIDEO_PER_ITEM', '1'),
  (1, 11, 'MODULO_ALLEGATI_PER_ITEM', '2'), (1, 12, 'MODULO_LOGOUT_TIMEOUT', '30'),
  (1, 13, 'MODULO_CRITTOGRAFIA', 'false'), (1, 14, 'MODULO_COMPRESS_COVERFIELDS', 'false'),
  (1, 15, 'MODULO_PRODOTTI_QT_NC', 'true'), (1, 16, 'MODULO_QRCODE_CHECKLIST', 'true'),
  (2, 1, 'MODULO_CRITTOGRAFIA', 'false'), (2, 2, 'MODULO_LOGOUT_TIMEOUT', '30');

-- ===== languages (COMPANY_ID 0: every company), texts, pages =====
INSERT INTO srv_languages VALUES (0, 1, 'Italiano', 'Italiano'), (0, 2, 'English', 'Inglese'),
  (0, 3, 'Français', 'Francese');
INSERT INTO srv_texts VALUES
  (0, 'Italiano', 'punti_di_ispezione', 'Punti di ispezione'),
  (0, 'Italiano', 'hint_cerca_punto_vendita', 'Cerca punto di ispezione'),
  (0, 'Inglese', 'punti_di_ispezione', 'Inspection points'),
  (0, 'Inglese', 'hint_cerca_punto_vendita', 'Search inspection point'),
  (1, 'Italiano', 'punti_di_ispezione', 'Punti vendita'),
  (1, 'Italiano', 'hint_cerca_punto_vendita', 'Cerca punto vendita'),
  (1, 'Italiano', 'label_alert_message_pdi', 'Seleziona un punto vendita'),
  (1, 'Italiano', 'dialog_label_no_survey', 'Nessuna ispezione per questo punto vendita'),
  (1, 'Italiano', 'ActHome', 'Ispezioni Acme'),
  (1, 'Inglese', 'punti_di_ispezione', 'Stores'),
  (1, 'Inglese', 'ActHome', 'Acme inspections');
INSERT INTO srv_pages VALUES
  ('TM_it', 'Termini e condizioni', 'Il servizio è fornito alle aziende clienti per la gestione delle ispezioni. I dati raccolti restano di proprietà dell''azienda.'),
  ('TM', 'Terms and conditions', 'The service is provided to client companies to manage inspections. Collected data belongs to the company.');

-- ===== inspection points =====
INSERT INTO dt_contacts VALUES
  (10, 'PDV10', '0', 'Apertura 8-20', '1', 'Giorgio Galli', 'g.galli@acme.example', 'Negozio Centro',
   '3331234567', '0212345678', 'centro@acme.example', 45.4642, 9.1900, 'Via Dante 12', '20121', 'Milano',
   'MI', 'Italia', ''),
  (11, 'PDV11', '0', '', '1', 'Sara Conti', 's.conti@acme.example', 'Negozio Stazione', '3337654321',
   '0117654321', 'stazione@acme.example', 45.0625, 7.6783, 'Corso Vittorio Emanuele II 58', '10121',
   'Torino', 'TO', 'Italia', ''),
  (12, 'PDV12', '0', 'Chiuso il lunedì', '1', 'Luca Ferri', 'l.ferri@acme.example', 'Outlet Nord',
   '3339876543', '035987654', 'outlet@acme.example', 45.6983, 9.6773, 'Via Autostrada 3', '24126',
   'Bergamo', 'BG', 'Italia', 'qualita@acme.example');
INSERT INTO dt_pda_responsibles VALUES (2, 1, 10), (2, 1, 11), (2, 1, 12);

-- ===== checklists: 1 two sheets, 2 one sheet with products and defects =====
INSERT INTO dt_checklists (CHECKLIST_ID, CHECKLIST_TYPE, CHECKLIST_ICON_TYPE, TITLE, DESCRIPTION, HIDDEN,
  SORTNUMBER, CODE, DATE_MODIFIED, NOPA, AUTOPA, COVERFIELDS, SIGNATUREFIELDS, NC_RECIPIENTS,
  S_TESTOMAILVERBALE, SIGNATUREV3, CREATOR_USER_ID, CREATOR_USER_NAME, MAXLEVEL, WHO_REQUIRED,
  WHAT_REQUIRED, WHEN_REQUIRED, QUANDO_DEF, PRODUCTS_ENABLED, CHI_DEF_PDI, CUSTOM_CHI_DEF,
  DEFECTS_ENABLED, ROOT_CAUSE_ENABLED) VALUES
  (1, 1, 1, 'Audit igiene', 'Controllo igienico del punto vendita', 0, 1, 'AI',
   strftime('%d/%m/%Y %H:%M:%S +0000', 'now', '-30 days'), 0, 0,
   '[{"CHECKLIST_ID":1,"COVERFIELD_GUID":"c0000000-0000-4000-8000-000000000001","HIDDEN":false,"TYPE":1,"TITLE":"Referente presente","VALUES":"","DEFAULT_VALUE":"","SORTNUMBER":1,"CUSTOMFIELD1":"","CUSTOMFIELD2":"","S_VALUE":"","REQUIRED":false},{"CHECKLIST_ID":1,"COVERFIELD_GUID":"c0000000-0000-4000-8000-000000000002","HIDDEN":false,"TYPE":3,"TITLE":"Turno","VALUES":"Mattina;Pomeriggio;Sera","DEFAULT_VALUE":"Mattina","SORTNUMBER":2,"CUSTOMFIELD1":"","CUSTOMFIELD2":"","S_VALUE":"","REQUIRED":false},{"CHECKLIST_ID":1,"COVERFIELD_GUID":"c0000000-0000-4000-8000-000000000003","HIDDEN":false,"TYPE":4,"TITLE":"Addetti presenti","VALUES":"","DEFAULT_VALUE":"2","SORTNUMBER":3,"CUSTOMFIELD1":"","CUSTOMFIELD2":"","S_VALUE":"","REQUIRED":true}]',
   '', '', '', '', 0, '', 0, 1, 1, 1, 0, 0, 0, '', 0, 1),
  (2, 1, 2, 'Verifica merce', 'Controllo della merce in arrivo', 0, 2, 'VM',
   strftime('%d/%m/%Y %H:%M:%S +0000', 'now', '-30 days'), 0, 0, '[]', '', '', '', '', 0, '', 0, 0, 0,
   0, 0, 1, 0, '', 1, 0);
INSERT INTO dt_sheets VALUES
  (11, 1, 'Area vendita', '', 0, 1, 'S1', NULL, 0), (12, 1, 'Magazzino', '', 0, 2, 'S2', NULL, 0),
  (21, 2, 'Ricevimento', '', 0, 1, 'S1', NULL, 0);
INSERT INTO dt_topics VALUES
  (111, 11, 1, 'Pulizia', '', 0, 1, 'T1', NULL, 0), (112, 11, 1, 'Banco frigo', '', 0, 2, 'T2', NULL, 0),
  (121, 12, 1, 'Stoccaggio', '', 0, 1, 'T1', NULL, 0), (211, 21, 2, 'Controllo colli', '', 0, 1, 'T1', NULL, 0);
-- ITEM_TYPE: 1 sì/no/n.a., 2 contatore, 4 numero, 5 testo, 7 data, 8 percentuale, 12 scelta multipla
INSERT INTO dt_items (ITEM_ID, TOPIC_ID, SHEET_ID, CHECKLIST_ID, ITEM_TYPE, ANSWERS, TITLE, DESCRIPTION,
  HIDDEN, SORTNUMBER, CODE, COSA_DEF, SR_PRIORITA, WEIGHTS, BARCODE_NEEDED, SOGLIA_MIN, SOGLIA_MAX,
  NODETTAGLI, EMPTYMESSAGE, NOFOTO, NOVIDEO, NOCOMMENTI, V_DETTAGLI_STATI, MODELLOGRAFICO, VALOREMAX,
  NOSTATNA, NOSTAT, HIDENA, NOPA, ITEM_LEVEL, S_FOTO_REQUIRED, S_VIDEO_REQUIRED, NOATTACHMENT,
  S_ATTACHMENT_REQUIRED, CHI_DEF_PDI, CUSTOM_CHI_DEF, ROOT_CAUSE_ID) VALUES
  (1111, 111, 11, 1, 1, '', 'Pavimenti puliti', '', 0, 1, 'I1', 'Pulire i pavimenti', 1, '1;0;0', 0, '', '', 0, '', 0, 0, 0, '', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, '', 0),
  (1112, 111, 11, 1, 1, '', 'Cestini svuotati', '', 0, 2, 'I2', '', 1, '1;0;0', 0, '', '', 0, '', 0, 0, 0, '', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, '', 0),
  (1121, 112, 11, 1, 4, '', 'Temperatura banco frigo (°C)', 'Valore ammesso da 0 a 4', 0, 1, 'I1', 'Regolare il termostato', 2, '', 0, '0', '4', 0, '', 0, 0, 0, '', 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, '', 0),
  (1122, 112, 11, 1, 12, '', 'Stato etichette prezzi', '', 0, 2, 'I2', '', 1, '', 0, '', '', 0, '', 0, 0, 0, '', 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, '', 0),
  (1211, 121, 12, 1, 1, '', 'Merce sollevata da terra', 'Vedi procedura allegata', 0, 1, 'I1', '', 1, '1;0;0', 0, '', '', 0, '', 0, 0, 0, '', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, '', 0),
  (1212, 121, 12, 1, 5, '', 'Note sul magazzino', '', 0, 2, 'I2', '', 0, '', 0, '', '', 0, '', 0, 0, 0, '', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, '', 0),
  (1213, 121, 12, 1, 7, '', 'Data ultima disinfestazione', '', 0, 3, 'I3', '', 0, '', 0, '', '', 0, '', 0, 0, 0, '', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, '', 0),
  (2111, 211, 21, 2, 1, '', 'Documenti di trasporto corretti', '', 0, 1, 'I1', '', 1, '1;0;0', 0, '', '', 0, '', 0, 0, 0, '', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, '', 0),
  (2112, 211, 21, 2, 2, '', 'Colli danneggiati', 'Massimo 2', 0, 2, 'I2', 'Segnalare al fornitore', 1, '', 0, '0', '2', 0, '', 0, 0, 0, '', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, '', 0),
  (2113, 211, 21, 2, 8, '', 'Merce conforme (%)', 'Minimo 95%', 0, 3, 'I3', '', 1, '', 0, '95', '100', 0, '', 0, 0, 0, '', 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, '', 0),
  (2114, 211, 21, 2, 1, '', 'Imballi integri', 'Indicare i difetti trovati', 0, 4, 'I4', '', 2, '1;0;0', 0, '', '', 0, '', 0, 0, 0, '', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, '', 0);
INSERT INTO dt_itemanswers VALUES
  (1, 1122, 1, 'Tutte presenti', 1, '#2E7D32', 0, 0), (2, 1122, 2, 'Alcune mancanti', 0.5, '#F9A825', 1, 1),
  (3, 1122, 3, 'Assenti', 0, '#C62828', 1, 2);
INSERT INTO dt_item_attachments VALUES
  (1, 1211, 'f0000000-0000-4000-8000-000000000001', 'Procedura stoccaggio.pdf', 'pdf',
   strftime('%d/%m/%Y %H:%M:%S +0000', 'now', '-10 days'), '/Attachments/f0000000-0000-4000-8000-000000000001.pdf'),
  (2, 2114, 'f0000000-0000-4000-8000-000000000002', 'Esempio imballo.png', 'png',
   strftime('%d/%m/%Y %H:%M:%S +0000', 'now', '-10 days'), '/Attachments/f0000000-0000-4000-8000-000000000002.png');
INSERT INTO dt_checklist_attachments VALUES
  (1, 1, 'f0000000-0000-4000-8000-000000000003', 'Manuale HACCP.pdf', 'pdf',
   strftime('%d/%m/%Y %H:%M:%S +0000', 'now', '-10 days'), '/Attachments/f0000000-0000-4000-8000-000000000003.pdf');

-- ===== defects, root causes, products =====
INSERT INTO dt_defectcategories VALUES (1, 'C1', 'Confezione', NULL, NULL, NULL), (2, 'C2', 'Etichetta', NULL, NULL, NULL);
INSERT INTO dt_defects VALUES (1, 1, 'D1', 'Scatola schiacciata', NULL, NULL, NULL),
  (2, 1, 'D2', 'Film strappato', NULL, NULL, NULL), (3, 2, 'D3', 'Etichetta illeggibile', NULL, NULL, NULL);
INSERT INTO dt_itemdefects VALUES (2114, 1), (2114, 2), (2114, 3);
INSERT INTO dt_root_causes VALUES (1, 'RC1', 'Personale non formato', NULL), (2, 'RC2', 'Attrezzatura guasta', NULL),
  (3, 'RC3', 'Procedura assente', NULL);
INSERT INTO dt_checklists_root_causes VALUES (1, 1), (1, 2), (1, 3);
INSERT INTO dt_products_configuration VALUES (1, 'Marca', 1, 0), (2, 'Lotto', 1, 1);
INSERT INTO dt_productfields VALUES (1, 1, 'Dolce Vita', NULL), (2, 1, 'Campo Verde', NULL),
  (3, 2, 'L2401', NULL), (4, 2, 'L2402', NULL), (5, 2, 'L2403', NULL);
INSERT INTO dt_s_productfields SELECT * FROM dt_productfields;
INSERT INTO dt_products (PRODUCT_ID, FIELD1, FIELD2, BARCODE, QTA_INSPECTED, QTA_BATCH, QTA_NC) VALUES
  (1, 1, 3, '8001234567890', 0, 0, 0), (2, 2, 4, '8009876543210', 0, 0, 0),
  (3, 1, 5, '8001234567906', 0, 0, 0);
INSERT INTO dt_checklists_products_relations VALUES (2, 1), (2, 2), (2, 3);
INSERT INTO dt_checklists_productfields VALUES (2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2);

-- ===== surveys already on the server, built from the templates above:
-- a: completed by Mario at Negozio Centro a week ago; b: started by Laura, delegated to Mario =====
CREATE TEMP TABLE seed (P TEXT, CHECKLIST_ID INTEGER, CONTACT_ID INTEGER, USER_ID INTEGER,
  CREATOR INTEGER, STATUS INTEGER, DAYS TEXT);
INSERT INTO seed VALUES ('a0000000-0000-4000-', 1, 10, 1, 1, 1, '-7 days'),
  ('b0000000-0000-4000-', 2, 12, 1, 2, 0, '-1 days');
INSERT INTO dt_s_checklists (CHECKLIST_ID, CHECKLIST_TYPE, CHECKLIST_ICON_TYPE, TITLE, DESCRIPTION, HIDDEN,
  SORTNUMBER, CODE, S_DATAINIZIO, S_DATAFINE, DATE_MODIFIED, S_CHECKLIST_STATUS, S_CHECKLIST_STATUS_SINCRO,
  S_INVIA_PARZIALE, S_INVIATO_PARZIALE, S_VERBALE_CHIUSO, S_CONTACT_ID, S_USER_ID, S_USER_NAME,
  S_CONTACT_TOWN, S_CONTACT_COMPANY, S_IS_LEGO, S_CHECKLIST_GUID, NOPA, AUTOPA, COVERFIELDS,
  SIGNATUREFIELDS, NC_RECIPIENTS, S_TESTOMAILVERBALE, SIGNATUREV3, CREATOR_USER_ID, CREATOR_USER_NAME,
  MAXLEVEL, WHO_REQUIRED, WHAT_REQUIRED, WHEN_REQUIRED, QUANDO_DEF, PRODUCTS_ENABLED, CHI_DEF_PDI,
  CUSTOM_CHI_DEF, DEFECTS_ENABLED, S_USER_ID_AP_MANAGER, ROOT_CAUSE_ENABLED)
SELECT c.CHECKLIST_ID, c.CHECKLIST_TYPE, c.CHECKLIST_ICON_TYPE, c.TITLE, c.DESCRIPTION, c.HIDDEN,
  c.SORTNUMBER, c.CODE, strftime('%d/%m/%Y %H:%M:%S +0000', 'now', 'start of day', s.DAYS, '+10 hours'),
  CASE WHEN s.STATUS = 1 THEN strftime('%d/%m/%Y %H:%M:%S +0000', 'now', 'start of day', s.DAYS, '+11 hours') END,
  strftime('%d/%m/%Y %H:%M:%S +0000', 'now', 'start of day', s.DAYS, '+11 hours'), s.STATUS, 1, 0, 0,
  s.STATUS, k.CONTACT_ID, s.USER_ID, u.NAME || ' ' || u.SURNAME, k.TOWN, k.COMPANY, 0,
  s.P || '8000-000000000000', c.NOPA, c.AUTOPA, c.COVERFIELDS, c.SIGNATUREFIELDS, c.NC_RECIPIENTS,
  c.S_TESTOMAILVERBALE, c.SIGNATUREV3, s.CREATOR, cr.NAME || ' ' || cr.SURNAME, c.MAXLEVEL,
  c.WHO_REQUIRED, c.WHAT_REQUIRED, c.WHEN_REQUIRED, c.QUANDO_DEF, c.PRODUCTS_ENABLED, c.CHI_DEF_PDI,
  c.CUSTOM_CHI_DEF, c.DEFECTS_ENABLED, s.USER_ID, c.ROOT_CAUSE_ENABLED
FROM seed s JOIN dt_checklists c USING (CHECKLIST_ID) JOIN dt_contacts k ON k.CONTACT_ID = s.CONTACT_ID
  JOIN srv_users u ON u.USER_ID = s.USER_ID JOIN srv_users cr ON cr.USER_ID = s.CREATOR;
INSERT INTO dt_s_sheets SELECT t.SHEET_ID, t.CHECKLIST_ID, t.TITLE, t.DESCRIPTION, t.HIDDEN, t.SORTNUMBER,
  t.CODE, t.DATE_MODIFIED, s.P || '8001-' || printf('%012d', t.SHEET_ID), s.P || '8000-000000000000',
  s.STATUS, t.NOSTAT FROM dt_sheets t JOIN seed s USING (CHECKLIST_ID);
INSERT INTO dt_s_topics SELECT t.TOPIC_ID, t.SHEET_ID, t.CHECKLIST_ID, t.TITLE, t.DESCRIPTION, t.HIDDEN,
  t.SORTNUMBER, t.CODE, t.DATE_MODIFIED, s.STATUS, s.P || '8002-' || printf('%012d', t.TOPIC_ID),
  s.P || '8001-' || printf('%012d', t.SHEET_ID), s.P || '8000-000000000000', t.NOSTAT
  FROM dt_topics t JOIN seed s USING (CHECKLIST_ID);
INSERT INTO dt_s_items (ITEM_ID, TOPIC_ID, SHEET_ID, CHECKLIST_ID, ITEM_TYPE, ANSWERS, TITLE, DESCRIPTION,
  HIDDEN, SORTNUMBER, CODE, DATE_MODIFIED, COSA_DEF, SR_PRIORITA, WEIGHTS, BARCODE_NEEDED, S_ITEM_GUID,
  S_TOPIC_GUID, S_SHEET_GUID, S_CHECKLIST_GUID, SOGLIA_MIN, SOGLIA_MAX, NODETTAGLI, EMPTYMESSAGE, NOFOTO,
  NOVIDEO, NOCOMMENTI, V_DETTAGLI_STATI, MODELLOGRAFICO, VALOREMAX, NOSTATNA, NOSTAT, HIDENA, NOPA,
  ITEM_LEVEL, S_FOTO_REQUIRED, S_VIDEO_REQUIRED, NOATTACHMENT, S_ATTACHMENT_REQUIRED, CHI_DEF_PDI,
  CUSTOM_CHI_DEF, ROOT_CAUSE_ID, S_IS_DISPLAYED, S_IS_LEGO, S_RED, SR_STATUS)
SELECT t.ITEM_ID, t.TOPIC_ID, t.SHEET_ID, t.CHECKLIST_ID, t.ITEM_TYPE, t.ANSWERS, t.TITLE, t.DESCRIPTION,
  t.HIDDEN, t.SORTNUMBER, t.CODE, t.DATE_MODIFIED, t.COSA_DEF, t.SR_PRIORITA, t.WEIGHTS, t.BARCODE_NEEDED,
  s.P || '8003-' || printf('%012d', t.ITEM_ID), s.P || '8002-' || printf('%012d', t.TOPIC_ID),
  s.P || '8001-' || printf('%012d', t.SHEET_ID), s.P || '8000-000000000000', t.SOGLIA_MIN, t.SOGLIA_MAX,
  t.NODETTAGLI, t.EMPTYMESSAGE, t.NOFOTO, t.NOVIDEO, t.NOCOMMENTI, t.V_DETTAGLI_STATI, t.MODELLOGRAFICO,
  t.VALOREMAX, t.NOSTATNA, t.NOSTAT, t.HIDENA, t.NOPA, t.ITEM_LEVEL, t.S_FOTO_REQUIRED, t.S_VIDEO_REQUIRED,
  t.NOATTACHMENT, t.S_ATTACHMENT_REQUIRED, t.CHI_DEF_PDI, t.CUSTOM_CHI_DEF, t.ROOT_CAUSE_ID, 1, 0, 0, 0
  FROM dt_items t JOIN seed s USING (CHECKLIST_ID);
INSERT INTO dt_s_itemanswers SELECT a.ITEMANSWER_ID, a.ITEM_ID, a.SORTNUMBER, a.TESTO, a.PESO, a.COLORE,
  a.ISRED, s.P || '8004-' || printf('%012d', a.ITEMANSWER_ID), s.P || '8003-' || printf('%012d', a.ITEM_ID),
  0, a.REDTYPE FROM dt_itemanswers a JOIN dt_items i USING (ITEM_ID) JOIN seed s ON s.CHECKLIST_ID = i.CHECKLIST_ID;
DROP TABLE seed;
-- the answers: "0" sì, "1" no (for value types: value given), "2" n.a.
UPDATE dt_s_items SET ANSWERS = '0' WHERE S_ITEM_GUID IN ('a0000000-0000-4000-8003-000000001111',
  'a0000000-0000-4000-8003-000000001211', 'b0000000-0000-4000-8003-000000002111');
UPDATE dt_s_items SET ANSWERS = '1', S_RED = 1, SR_STATUS = 2, S_COMMENT = 'Cestini pieni in cassa',
  SR_COSA = 'Svuotare i cestini a ogni cambio turno', SR_CHI = 'Addetto pulizie', SR_PRIORITA = 1,
  SR_QUANDO_TZ = strftime('%d/%m/%Y %H:%M:%S +0000', 'now', 'start of day', '+3 days')
  WHERE S_ITEM_GUID = 'a0000000-0000-4000-8003-000000001112';
UPDATE dt_s_items SET ANSWERS = '1', S_VALORE = 3.5, S_VALORESTRING = '3.5'
  WHERE S_ITEM_GUID = 'a0000000-0000-4000-8003-000000001121';
UPDATE dt_s_items SET ANSWERS = '1' WHERE S_ITEM_GUID = 'a0000000-0000-4000-8003-000000001122';
UPDATE dt_s_itemanswers SET S_SELECTED = 1 WHERE S_ITEMANSWER_GUID = 'a0000000-0000-4000-8004-000000000001';
UPDATE dt_s_items SET ANSWERS = '1', S_VALORESTRING = 'Scaffali ordinati'
  WHERE S_ITEM_GUID = 'a0000000-0000-4000-8003-000000001212';
UPDATE dt_s_items SET ANSWERS = '1', S_VALORESTRING = strftime('%d/%m/%Y', 'now', '-40 days')
  WHERE S_ITEM_GUID = 'a0000000-0000-4000-8003-000000001213';
UPDATE dt_s_items SET ANSWERS = '1', S_VALORE = 1, S_VALORESTRING = '1'
  WHERE S_ITEM_GUID = 'b0000000-0000-4000-8003-000000002112';
UPDATE dt_s_checklists SET COVERFIELDS = replace(COVERFIELDS, '"SORTNUMBER":1,"CUSTOMFIELD1":"","CUSTOMFIELD2":"","S_VALUE":""',
  '"SORTNUMBER":1,"CUSTOMFIELD1":"","CUSTOMFIELD2":"","S_VALUE":"Carla Neri"') WHERE S_CHECKLIST_GUID = 'a0000000-0000-4000-8000-000000000000';
INSERT INTO dt_s_destinatari VALUES (0, 'Giorgio Galli', 'g.galli@acme.example', 1,
  'a0000000-0000-4000-8000-000000000000', NULL),
  (0, 'Giorgio Galli', 'g.galli@acme.example', 1, 'a0000000-0000-4000-8000-000000000000', 'a0000000-0000-4000-8003-000000001112'),
  (0, 'Sara Conti', 's.conti@acme.example', 1, 'a0000000-0000-4000-8000-000000000000', 'a0000000-0000-4000-8003-000000001112');
INSERT INTO dt_delegations SELECT 'b0000000-0000-4000-8000-000000000000', NAME, SURNAME, EMAIL,
  strftime('%d/%m/%Y %H:%M:%S +0000', 'now', '-1 days') FROM srv_users WHERE USER_ID = 2;

-- ===== calendar: inspections planned for each user =====
CREATE TEMP TABLE cal (ID INTEGER, DAYS TEXT, HOURS TEXT, CONTACT_ID INTEGER, USER_ID INTEGER,
  CHECKLIST_ID INTEGER, GUID TEXT, STATUS INTEGER, NOTES TEXT);
INSERT INTO cal VALUES
  (1, '+0 days', '+9 hours', 11, 1, 1, '', 0, 'Visita periodica'),
  (2, '+1 days', '+15 hours', 10, 1, 2, '', 0, 'Arrivo merce'),
  (3, '+7 days', '+10 hours', 10, 1, 1, '', 0, 'Verifica azioni correttive'),
  (4, '-7 days', '+10 hours', 10, 1, 1, 'a0000000-0000-4000-8000-000000000000', 1, ''),
  (5, '-1 days', '+11 hours', 12, 2, 2, 'b0000000-0000-4000-8000-000000000000', 2, ''),
  (6, '+0 days', '+14 hours', 11, 2, 2, '', 0, '');
INSERT INTO dt_calendario SELECT c.ID, printf('e0000000-0000-4000-8000-%012d', c.ID),
  strftime('%d/%m/%Y %H:%M:%S +0000', 'now', 'start of day', c.DAYS, c.HOURS), k.COMPANY, c.CONTACT_ID,
  c.USER_ID, u.EMAIL, u.NAME || ' ' || u.SURNAME, l.TITLE, c.CHECKLIST_ID, c.GUID,
  strftime('%d/%m/%Y %H:%M:%S +0000', 'now', '-30 days'), c.NOTES, c.STATUS
  FROM cal c JOIN dt_contacts k USING (CONTACT_ID) JOIN srv_users u USING (USER_ID)
  JOIN dt_checklists l USING (CHECKLIST_ID);
DROP TABLE cal;
