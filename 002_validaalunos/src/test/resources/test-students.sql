-- The students of the tests, loaded into the school-management system's stand-in instead of its own
insert into alratro_table_naciona (cd_naciona, iso) values (1, 'PT');
insert into alratro_table_naciona (cd_naciona, iso) values (2, 'BR');
insert into alratro_table_naciona (cd_naciona, iso) values (3, 'GH');
insert into alratro_table_naciona (cd_naciona, iso) values (4, 'PL');
insert into alratro_individuo (id_individuo, name_completo, cd_naciona) values (1, 'Marta Lima', 2);
insert into alratro_individuo (id_individuo, name_completo, cd_naciona) values (2, 'Pedro Alves', 1);
insert into alratro_individuo (id_individuo, name_completo, cd_naciona) values (3, 'Kofi Mensah', 3);
insert into alratro_individuo (id_individuo, name_completo, cd_naciona) values (4, 'Anna Nowak', 4);
insert into alratro_individuo (id_individuo, name_completo, cd_naciona) values (5, 'Ivan Costa', 2);
insert into alratro_individuo (id_individuo, name_completo, cd_naciona) values (6, 'Lena Kowalska', 4);
insert into cse_alunos (cd_curso, cd_aluno, id_individuo) values (7, 1, 1);
insert into cse_alunos (cd_curso, cd_aluno, id_individuo) values (7, 2, 2);
insert into cse_alunos (cd_curso, cd_aluno, id_individuo) values (7, 3, 3);
insert into cse_alunos (cd_curso, cd_aluno, id_individuo) values (7, 4, 4);
insert into cse_alunos (cd_curso, cd_aluno, id_individuo) values (7, 5, 5);
insert into cse_alunos (cd_curso, cd_aluno, id_individuo) values (7, 6, 6);
